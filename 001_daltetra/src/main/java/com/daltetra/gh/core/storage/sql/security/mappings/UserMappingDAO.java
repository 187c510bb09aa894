package com.daltetra.gh.core.storage.sql.security.mappings;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.models.security.mappings.UserMapping;
import com.daltetra.gh.core.services.history.IHistoryDataService;
import com.daltetra.gh.core.storage.security.mappings.IUserMappingDAO;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.daltetra.gh.core.storage.sql.model.QUserMappings;
import com.daltetra.gh.core.storage.sql.model.QUserMappingsHistory;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLInsertClause;

import java.io.IOException;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Repository;

/**
 * Stores user-to-artifact mappings in PostgreSQL as JSONB rows and writes one history row per
 * change.
 */
@Repository
public class UserMappingDAO extends AbstractPostgreSQLClient implements IUserMappingDAO {

    private static final DKULogger logger = DKULogger.getLogger("gh.storage.user-mapping");

    /**
     * Source of the revision recorded with each history row; it is injected by Spring, so the
     * create and delete paths need the container to have set it.
     */
    @Autowired
    protected IHistoryDataService historyDataService;

    @Override
    public List<UserMapping> listUserMappings() throws IOException {
        // Selects just the JSON column; artifactId and userLogin are not read as columns but come
        // from the parsed object.
        final SQLQuery<?> query = sqlQueryFactory.select(QUserMappings.userMappings.userMappingJson).from(QUserMappings.userMappings);
        try {
            // Each row's JSON string is parsed into a UserMapping, so the result holds one element
            // per stored row and is empty when no row exists.
            return querydslJdbcTemplate.query(
                    query,
                    (resultRow, rowNum) -> JSON.parse(
                            resultRow.getString(ColumnMetadata.getName(QUserMappings.userMappings.userMappingJson)),
                            UserMapping.class
                    )
            );
        } catch (final DataAccessException exception) {
            logger.error("Cannot reach Daltetra Govern database", exception);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", exception);
        }
    }

    @Override
    public void createUserMappings(final List<UserMapping> userMappings) throws IOException {
        // Returning early on null or empty input avoids sending an empty batch and creating
        // revisions for nothing.
        if (CollectionUtils.isEmpty(userMappings)) {
            return;
        }

        try {
            // All mappings share one insert clause, each added as a batch entry holding the
            // mapping's JSONB, so 3 mappings are sent as one batch of 3 rows.
            SQLInsertClause insert = sqlQueryFactory.insert(QUserMappings.userMappings);
            for (UserMapping userMapping : userMappings) {
                insert.set(QUserMappings.userMappings.userMappingJson, QueryBuilderUtils.toJsonb(userMapping))
                      .addBatch();
            }
            // Revisions are recorded after the mapping rows, so a failed insert leaves no ADD
            // history.
            querydslJdbcTemplate.batchUpdate(insert);

            // insert revisions
            insertHistoryRevisions(RevisionType.ADD, userMappings);
        } catch (final DataAccessException exception) {
            logger.error("Cannot reach Daltetra Govern database", exception);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", exception);
        }
    }

    @Override
    public void deleteUserMappings(final List<UserMapping> userMappings) throws IOException {
        if (CollectionUtils.isEmpty(userMappings)) {
            return;
        }

        try {
            // History is written before deletion, so each DELETE revision keeps the full mapping
            // the caller passed.
            insertHistoryRevisions(RevisionType.DELETE, userMappings);

            SQLDeleteClause delete = sqlQueryFactory.delete(QUserMappings.userMappings);
            for (UserMapping userMapping : userMappings) {
                // A batch entry deletes rows whose artifactId and userLogin both match the passed
                // mapping; two identical entries produce two revisions, and the second delete
                // finds nothing left to match.
                delete.where(
                  QUserMappings.userMappings.userMappingArtifactId.eq(userMapping.artifactId)
                          .and(QUserMappings.userMappings.userMappingUserLogin.eq(userMapping.userLogin))
                ).addBatch();
            }
            querydslJdbcTemplate.batchUpdate(delete);
        } catch (final DataAccessException exception) {
            logger.error("Cannot reach Daltetra Govern database", exception);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", exception);
        }
    }

    /**
     * For each mapping, asks historyDataService for a new revision of the given type and pairs it
     * with the mapping's JSONB in one batched insert; it relies on its callers to catch
     * DataAccessException.
     */
    private void insertHistoryRevisions(RevisionType revisionType,
                                        List<UserMapping> userMappings) throws IOException {
        SQLInsertClause insertHistory = sqlQueryFactory.insert(QUserMappingsHistory.userMappingsHistory);
        for (UserMapping userMapping : userMappings) {
            HistoryRevision historyRevision = historyDataService.createRevision(revisionType,
                    EntityType.USER_MAPPING);

            insertHistory.set(QUserMappingsHistory.userMappingsHistory._revisionJson, QueryBuilderUtils.toJsonb(historyRevision))
                         .set(
                             QUserMappingsHistory.userMappingsHistory.userMappingJson,
                             QueryBuilderUtils.toJsonb(userMapping)
                         )
                         .addBatch();
        }
        querydslJdbcTemplate.batchUpdate(insertHistory);
    }
}
