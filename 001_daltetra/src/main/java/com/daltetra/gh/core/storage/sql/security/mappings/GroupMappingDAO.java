package com.daltetra.gh.core.storage.sql.security.mappings;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.models.security.mappings.GroupMapping;
import com.daltetra.gh.core.services.history.IHistoryDataService;
import com.daltetra.gh.core.storage.security.mappings.IGroupMappingDAO;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.daltetra.gh.core.storage.sql.model.QGroupMappings;
import com.daltetra.gh.core.storage.sql.model.QGroupMappingsHistory;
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
 * Stores group-to-artifact mappings in PostgreSQL as JSONB rows and writes one history row per
 * change.
 */
@Repository
public class GroupMappingDAO extends AbstractPostgreSQLClient implements IGroupMappingDAO {

    private static final DKULogger logger = DKULogger.getLogger("gh.storage.group-mapping");

    /**
     * Supplies the revision written with each history row; because it is injected by Spring,
     * create and delete depend on the container having set it.
     */
    @Autowired
    protected IHistoryDataService historyDataService;

    @Override
    public List<GroupMapping> listGroupMappings() throws IOException {
        // Only the serialized mapping is read back; the artifact and group-name columns used for
        // deletion are not selected.
        final SQLQuery<?> query = sqlQueryFactory.select(QGroupMappings.groupMappings.groupMappingJson).from(QGroupMappings.groupMappings);
        try {
            // Parses each row's JSON text into a GroupMapping, giving one list element per row, or
            // an empty list when the table has no rows.
            return querydslJdbcTemplate.query(
                    query,
                    (resultRow, rowNum) -> JSON.parse(
                            resultRow.getString(ColumnMetadata.getName(QGroupMappings.groupMappings.groupMappingJson)),
                            GroupMapping.class
                    )
            );
        } catch (final DataAccessException exception) {
            logger.error("Cannot reach Daltetra Govern database", exception);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", exception);
        }
    }

    @Override
    public void createGroupMappings(final List<GroupMapping> groupMappings) throws IOException {
        // Null or empty input returns at once, so no SQL is issued and no revisions are created.
        if (CollectionUtils.isEmpty(groupMappings)) {
            return;
        }

        try {
            // Every mapping becomes one batch entry of a single insert, so 4 mappings go to the
            // database as one batch of 4 JSONB rows.
            SQLInsertClause insert = sqlQueryFactory.insert(QGroupMappings.groupMappings);
            for (GroupMapping groupMapping : groupMappings) {
                insert.set(QGroupMappings.groupMappings.groupMappingJson, QueryBuilderUtils.toJsonb(groupMapping))
                      .addBatch();
            }
            // The ADD revisions follow the insert, so they are recorded only once the mapping rows
            // have been written without a DataAccessException.
            querydslJdbcTemplate.batchUpdate(insert);

            // insert revisions
            insertHistoryRevisions(RevisionType.ADD, groupMappings);
        } catch (final DataAccessException exception) {
            logger.error("Cannot reach Daltetra Govern database", exception);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", exception);
        }
    }

    @Override
    public void deleteGroupMappings(final List<GroupMapping> groupMappings) throws IOException {
        if (CollectionUtils.isEmpty(groupMappings)) {
            return;
        }

        try {
            // DELETE revisions go first and capture each passed mapping in full, which keeps the
            // history meaningful even though the rows are then removed.
            insertHistoryRevisions(RevisionType.DELETE, groupMappings);

            SQLDeleteClause delete = sqlQueryFactory.delete(QGroupMappings.groupMappings);
            for (GroupMapping groupMapping : groupMappings) {
                // Rows are matched by artifactId together with groupName; a passed mapping that
                // matches no row removes nothing but still has its DELETE revision already
                // written.
                delete.where(
                  QGroupMappings.groupMappings.groupMappingArtifactId.eq(groupMapping.artifactId)
                          .and(QGroupMappings.groupMappings.groupMappingGroupName.eq(groupMapping.groupName))
                ).addBatch();
            }
            querydslJdbcTemplate.batchUpdate(delete);
        } catch (final DataAccessException exception) {
            logger.error("Cannot reach Daltetra Govern database", exception);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", exception);
        }
    }

    /**
     * Writes one history row per mapping, pairing a newly created revision of the given type with
     * the mapping's JSONB, all sent in one batch; database errors are left to the calling method's
     * catch.
     */
    private void insertHistoryRevisions(RevisionType revisionType,
                                        List<GroupMapping> groupMappings) throws IOException {
        SQLInsertClause insertHistory = sqlQueryFactory.insert(QGroupMappingsHistory.groupMappingsHistory);
        for (GroupMapping groupMapping : groupMappings) {
            HistoryRevision historyRevision = historyDataService.createRevision(revisionType,
                    EntityType.GROUP_MAPPING);

            insertHistory.set(QGroupMappingsHistory.groupMappingsHistory._revisionJson, QueryBuilderUtils.toJsonb(historyRevision))
                         .set(
                             QGroupMappingsHistory.groupMappingsHistory.groupMappingJson,
                             QueryBuilderUtils.toJsonb(groupMapping)
                         )
                         .addBatch();
        }
        querydslJdbcTemplate.batchUpdate(insertHistory);
    }
}
