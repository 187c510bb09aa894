/*
 * Stores group-to-artifact mappings in PostgreSQL, with each row holding the whole mapping as
 * JSONB, and writes a matching history row for each change. Listing reads only the JSON column and
 * parses each row into a GroupMapping. Creating and deleting build batched QueryDSL clauses that
 * the inherited querydslJdbcTemplate executes. Both also call insertHistoryRevisions, which runs
 * after the insert when creating and before the delete when removing. Spring DataAccessException
 * failures are logged and rethrown as DataStoreIOException.
 */
package com.daltetra.gh.core.storage.sql.security.mappings;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.models.security.mappings.GlobalAPIKeyMapping;
import com.daltetra.gh.core.services.history.IHistoryDataService;
import com.daltetra.gh.core.storage.security.mappings.IGlobalAPIKeyMappingDAO;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.daltetra.gh.core.storage.sql.model.QGlobalApiKeyMappings;
import com.daltetra.gh.core.storage.sql.model.QGlobalApiKeyMappingsHistory;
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
 * Stores API-key-to-artifact mappings in PostgreSQL, with each row holding the whole mapping as
 * JSONB, and records every change in a history table. Listing reads only the JSON column and
 * parses each row into a GlobalAPIKeyMapping. Creating and deleting build batched QueryDSL clauses
 * that the inherited querydslJdbcTemplate executes. Both also call insertHistoryRevisions, which
 * writes one revision row per mapping after the insert when creating and before the delete when
 * removing. Spring DataAccessException failures are logged and rethrown as DataStoreIOException.
 */
@Repository
public class GlobalAPIKeyMappingDAO extends AbstractPostgreSQLClient implements IGlobalAPIKeyMappingDAO {

    private static final DKULogger logger = DKULogger.getLogger("gh.storage.global-api-key-mapping");

    /**
     * Creates the revision metadata stored with every history row; it is field-injected by Spring,
     * so an instance built outside the container has it null and the create and delete paths fail.
     */
    @Autowired
    protected IHistoryDataService historyDataService;

    @Override
    public List<GlobalAPIKeyMapping> listGlobalAPIKeyMappings() throws IOException {
        // Only the JSON column is selected, so the parsed object is the sole source of the
        // mapping's fields, including the apiKeyId and artifactId that delete later matches on.
        final SQLQuery<?> query = sqlQueryFactory.select(QGlobalApiKeyMappings.globalApiKeyMappings.globalApiKeyMappingJson).from(QGlobalApiKeyMappings.globalApiKeyMappings);
        try {
            // Each row's JSON text is looked up by column name and parsed into one mapping, so the
            // list has one element per table row and is empty for an empty table.
            return querydslJdbcTemplate.query(
                    query,
                    (resultRow, rowNum) -> JSON.parse(
                            resultRow.getString(ColumnMetadata.getName(QGlobalApiKeyMappings.globalApiKeyMappings.globalApiKeyMappingJson)),
                            GlobalAPIKeyMapping.class
                    )
            );
        } catch (final DataAccessException exception) {
            // The Spring exception is wrapped in DataStoreIOException, so callers only ever see
            // the IOException declared by the interface for database failures.
            logger.error("Cannot reach Daltetra Govern database", exception);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", exception);
        }
    }

    @Override
    public void createGlobalAPIKeyMappings(final List<GlobalAPIKeyMapping> globalAPIKeyMappings) throws IOException {
        // A null or empty list returns before any SQL is built, so no empty batch and no history
        // rows are written.
        if (CollectionUtils.isEmpty(globalAPIKeyMappings)) {
            return;
        }

        try {
            // One insert clause collects every mapping as a batch entry: for 3 mappings, a single
            // batchUpdate sends 3 rows, each with the full mapping serialized to JSONB.
            SQLInsertClause insert = sqlQueryFactory.insert(QGlobalApiKeyMappings.globalApiKeyMappings);
            for (GlobalAPIKeyMapping globalAPIKeyMapping : globalAPIKeyMappings) {
                insert.set(QGlobalApiKeyMappings.globalApiKeyMappings.globalApiKeyMappingJson, QueryBuilderUtils.toJsonb(globalAPIKeyMapping))
                      .addBatch();
            }
            // History is written only after this insert has run, so a failing insert records no
            // ADD revisions.
            querydslJdbcTemplate.batchUpdate(insert);

            // insert revisions
            insertHistoryRevisions(RevisionType.ADD, globalAPIKeyMappings);
        } catch (final DataAccessException exception) {
            logger.error("Cannot reach Daltetra Govern database", exception);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", exception);
        }
    }

    @Override
    public void deleteGlobalAPIKeyMappings(final List<GlobalAPIKeyMapping> globalAPIKeyMappings) throws IOException {
        if (CollectionUtils.isEmpty(globalAPIKeyMappings)) {
            return;
        }


        try {
            // Revisions are written before the rows are removed, and each one stores the mapping
            // exactly as the caller passed it, not as it was read from the table.
            insertHistoryRevisions(RevisionType.DELETE, globalAPIKeyMappings);

            SQLDeleteClause delete = sqlQueryFactory.delete(QGlobalApiKeyMappings.globalApiKeyMappings);
            for (GlobalAPIKeyMapping globalAPIKeyMapping : globalAPIKeyMappings) {
                // Each batch entry matches on apiKeyId and artifactId only, so any other fields of
                // the passed mapping play no part in which rows are deleted.
                delete.where(
                  QGlobalApiKeyMappings.globalApiKeyMappings.globalApiKeyMappingApiKeyId.eq(globalAPIKeyMapping.apiKeyId)
                          .and(QGlobalApiKeyMappings.globalApiKeyMappings.globalApiKeyMappingArtifactId.eq(globalAPIKeyMapping.artifactId))
                ).addBatch();
            }
            querydslJdbcTemplate.batchUpdate(delete);
        } catch (final DataAccessException exception) {
            logger.error("Cannot reach Daltetra Govern database", exception);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", exception);
        }
    }

    /**
     * Gives every mapping its own fresh revision from historyDataService, so 2 mappings yield 2
     * revisions and 2 history rows in one batch; a DataAccessException here is not caught locally
     * and reaches the caller's handler.
     */
    private void insertHistoryRevisions(RevisionType revisionType,
                                        List<GlobalAPIKeyMapping> globalAPIKeyMappings) throws IOException {
        SQLInsertClause insertHistory = sqlQueryFactory.insert(QGlobalApiKeyMappingsHistory.globalApiKeyMappingsHistory);
        for (GlobalAPIKeyMapping globalAPIKeyMapping : globalAPIKeyMappings) {
            HistoryRevision historyRevision = historyDataService.createRevision(revisionType,
                    EntityType.GLOBAL_API_KEY_MAPPING);

            insertHistory.set(QGlobalApiKeyMappingsHistory.globalApiKeyMappingsHistory._revisionJson, QueryBuilderUtils.toJsonb(historyRevision))
                    .set(QGlobalApiKeyMappingsHistory.globalApiKeyMappingsHistory.globalApiKeyMappingJson, QueryBuilderUtils.toJsonb(globalAPIKeyMapping))
                    .addBatch();
        }
        querydslJdbcTemplate.batchUpdate(insertHistory);
    }
}
