/*
 * Persists blueprint version migration paths as one JSON document per table row. It implements the
 * SQL hooks that AbstractItemBasedDAO calls (exists, lock, create, save, delete, history snapshot,
 * get, list) plus three public lookups by related blueprint or version. Object reads all go
 * through buildSelectQuery, which selects only the JSON column, and the injected row mapper parses
 * that column back into an object. Writes set only the JSON column, while lookups filter on the id
 * and from/to columns. Only the public lookups convert Spring DataAccessException into
 * DataStoreIOException.
 */
package com.daltetra.gh.core.storage.sql.migration_paths;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.storage.migration_paths.IBlueprintVersionMigrationPathDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLInsertClause;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.SingleColumnRowMapper;

import static com.daltetra.gh.core.storage.sql.model.QBlueprintVersionMigrationPaths.blueprintVersionMigrationPaths;
import static com.daltetra.gh.core.storage.sql.model.QBlueprintVersionMigrationPathsHistory.blueprintVersionMigrationPathsHistory;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.toJsonb;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.toJsonbAsExpression;

public class BlueprintVersionMigrationPathDAO
        extends AbstractItemBasedDAO<String, BlueprintVersionMigrationPath, BlueprintVersionMigrationPath>
        implements IBlueprintVersionMigrationPathDAO {
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.migrationPaths");

    /**
     * Parses the JSON column by name, so it needs selects that include that column.
     */
    @Autowired
    private BlueprintVersionMigrationPathRowMapper blueprintVersionMigrationPathRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.BLUEPRINT_VERSION_MIGRATION_PATH;
    }

    @Override
    protected boolean sqlExists(String id) {
        // Selects a constant per matching row, so no row content is fetched; a non-empty result
        // means the id exists.
        SQLQuery<Integer> query = sqlQueryFactory.select(Expressions.constant(1))
                .from(blueprintVersionMigrationPaths)
                .where(blueprintVersionMigrationPaths.blueprintVersionMigrationPathId.eq(id));
        return !querydslJdbcTemplate.query(query, new SingleColumnRowMapper<>(String.class)).isEmpty();
    }

    @Override
    protected void sqlLock(String id) {
        // FOR UPDATE holds a row lock until the surrounding transaction ends, so it only
        // serialises writers inside a transaction; the returned rows are ignored, and a missing id
        // locks nothing.
        SQLQuery<Integer> query = sqlQueryFactory.select(Expressions.constant(1))
                .from(blueprintVersionMigrationPaths)
                .where(blueprintVersionMigrationPaths.blueprintVersionMigrationPathId.eq(id))
                .forUpdate();
        querydslJdbcTemplate.queryForList(query);
    }

    @Override
    protected int sqlCreate(BlueprintVersionMigrationPath item) {
        // Only the JSON column is written; the id and from/to columns used by the other queries
        // are not set by this statement. Returns the inserted row count.
        SQLInsertClause query = sqlQueryFactory.insert(blueprintVersionMigrationPaths)
                .columns(blueprintVersionMigrationPaths.blueprintVersionMigrationJson)
                .values(toJsonbAsExpression(item));
        return querydslJdbcTemplate.update(query);
    }

    @Override
    protected int sqlSave(BlueprintVersionMigrationPath item) {
        // Replaces the whole JSON document of the row whose id equals item.id; returns 0 when no
        // row has that id.
        SQLUpdateClause query = sqlQueryFactory.update(blueprintVersionMigrationPaths)
                .set(blueprintVersionMigrationPaths.blueprintVersionMigrationJson, toJsonb(item))
                .where(blueprintVersionMigrationPaths.blueprintVersionMigrationPathId.eq(item.id));
        return querydslJdbcTemplate.update(query);
    }

    @Override
    protected int sqlDelete(String id) {
        SQLDeleteClause query = sqlQueryFactory.delete(blueprintVersionMigrationPaths)
                .where(blueprintVersionMigrationPaths.blueprintVersionMigrationPathId.eq(id));
        return querydslJdbcTemplate.update(query);
    }

    @Override
    protected int sqlCreateRevision(String id, HistoryRevision revision) {
        // Subquery reading the JSON currently stored for this id, so the snapshot records the
        // table's state at call time, not the in-memory item; calling this before or after sqlSave
        // or sqlDelete decides whether the old or the new state is kept.
        SQLQuery<?> selectData = sqlQueryFactory.select(blueprintVersionMigrationPaths.blueprintVersionMigrationJson)
                .from(blueprintVersionMigrationPaths)
                .where(blueprintVersionMigrationPaths.blueprintVersionMigrationPathId.eq(id));
        // One history row pairs the revision JSON with the subquery's result, so the copy happens
        // within a single statement.
        SQLInsertClause insert = sqlQueryFactory.insert(blueprintVersionMigrationPathsHistory)
                .set(blueprintVersionMigrationPathsHistory._revisionJson, toJsonb(revision))
                .set(blueprintVersionMigrationPathsHistory.blueprintVersionMigrationJson, (Object) selectData);
        return querydslJdbcTemplate.update(insert);
    }

    @Override
    protected BlueprintVersionMigrationPath sqlGet(String id) {
        SQLQuery<?> query = buildSelectQuery()
                .where(blueprintVersionMigrationPaths.blueprintVersionMigrationPathId.eq(id));
        return querydslJdbcTemplate.queryForObject(query, blueprintVersionMigrationPathRowMapper);
    }

    @Override
    protected Stream<BlueprintVersionMigrationPath> sqlListStream() {
        // No filter and no ORDER BY, so row order is whatever the database returns.
        return querydslJdbcTemplate.queryForStream(buildSelectQuery(), blueprintVersionMigrationPathRowMapper);
    }

    @Override
    public List<BlueprintVersionMigrationPath> listByRelatedBlueprintVersionSource(BlueprintVersionId blueprintVersionIdSource) throws IOException {
        try {
            // Both from columns must match: source (bpA, v2) matches bpA/v2 -> bpA/v3 but not
            // bpB/v2 -> bpA/v3 or bpA/v1 -> bpA/v2.
            return querydslJdbcTemplate.query(
                    buildSelectQuery().where(blueprintVersionMigrationPaths.blueprintVersionMigrationBlueprintIdFrom.eq(blueprintVersionIdSource.blueprintId)
                            .and(blueprintVersionMigrationPaths.blueprintVersionMigrationVersionIdFrom.eq(blueprintVersionIdSource.versionId))),
                    blueprintVersionMigrationPathRowMapper
            );
        } catch (DataAccessException e) {
            // Logged, then rethrown as DataStoreIOException with the original exception as cause.
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }

    }

    @Override
    public List<BlueprintVersionMigrationPath> listByRelatedBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException {
        try {
            // Querydsl nests the chained calls as (fromBlueprint AND fromVersion) OR (toBlueprint
            // AND toVersion), so a path matches when either end is this version. For (bpA, v2),
            // bpA/v1 -> bpA/v2 and bpA/v2 -> bpA/v3 match, but bpA/v1 -> bpA/v3 does not.
            return querydslJdbcTemplate.query(
                    buildSelectQuery()
                            .where(blueprintVersionMigrationPaths.blueprintVersionMigrationBlueprintIdFrom.eq(blueprintVersionId.blueprintId)
                                    .and(blueprintVersionMigrationPaths.blueprintVersionMigrationVersionIdFrom.eq(blueprintVersionId.versionId))
                                    .or(blueprintVersionMigrationPaths.blueprintVersionMigrationBlueprintIdTo.eq(blueprintVersionId.blueprintId)
                                            .and(blueprintVersionMigrationPaths.blueprintVersionMigrationVersionIdTo.eq(blueprintVersionId.versionId)))),
                    blueprintVersionMigrationPathRowMapper
            );
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public List<BlueprintVersionMigrationPath> listByRelatedBlueprint(String blueprintId) throws IOException {
        try {
            // Matches on blueprint id only, ignoring versions, when either end belongs to that
            // blueprint; a path from bpA to bpA is one row and so is returned once.
            return querydslJdbcTemplate.query(
                    buildSelectQuery().where(blueprintVersionMigrationPaths.blueprintVersionMigrationBlueprintIdFrom.eq(blueprintId)
                            .or(blueprintVersionMigrationPaths.blueprintVersionMigrationBlueprintIdTo.eq(blueprintId))),
                    blueprintVersionMigrationPathRowMapper
            );
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    protected String getId(BlueprintVersionMigrationPath item) {
        return item.id;
    }

    /**
     * Shared select list for object reads; it must keep the JSON column because the row mapper
     * reads it by name.
     */
    private SQLQuery<Object> buildSelectQuery() {
        return sqlQueryFactory.select(blueprintVersionMigrationPaths.blueprintVersionMigrationJson)
                .from(blueprintVersionMigrationPaths);
    }
}
