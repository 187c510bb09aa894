/*
 * Stores each blueprint version trace as one JSON document in the traces table and supplies the
 * SQL behind each protected operation of its item-based base class. Rows are found by the pair of
 * blueprint id and version id columns. Reads select only the JSON column, which the trace row
 * mapper turns back into objects. Revisions copy the row as currently stored into the history
 * table, so a revision reflects the last write made before the call. A separate public lookup
 * finds traces by their origin version rather than their own version.
 */
package com.daltetra.gh.core.storage.sql.blueprints;

import static com.daltetra.gh.core.storage.sql.model.QBlueprintVersionTraces.blueprintVersionTraces;
import static com.daltetra.gh.core.storage.sql.model.QBlueprintVersionTracesHistory.blueprintVersionTracesHistory;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.toJsonb;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.toJsonbAsExpression;
import static com.querydsl.core.types.dsl.Expressions.constant;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionTraceDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.querydsl.core.types.dsl.BooleanExpression;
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
import org.springframework.stereotype.Repository;

/**
 * DAO to manage blueprint version traces
 */
@Repository
public class BlueprintVersionTraceDAO extends AbstractItemBasedDAO<BlueprintVersionId, BlueprintVersionTrace, BlueprintVersionTrace> implements IBlueprintVersionTraceDAO {

    private static DKULogger logger = DKULogger.getLogger("gh.storage.blueprint-version-traces");

    @Autowired
    private BlueprintVersionTraceRowMapper blueprintVersionTraceRowMapper;

    /**
     * Identifies traces as their own entity type to the shared item-based logic.
     */
    @Override
    protected EntityType getEntityType() {
        return EntityType.BLUEPRINT_VERSION_TRACE;
    }

    /**
     * The composite blueprint version id of the trace is its storage key.
     */
    @Override
    protected BlueprintVersionId getId(BlueprintVersionTrace item) {
        return item.blueprintVersionId;
    }

    /**
     * Selects a constant 1 for each matching row, so only the count matters; any match, even a
     * duplicate, makes this true.
     */
    @Override
    protected boolean sqlExists(BlueprintVersionId blueprintVersionId) {
        SQLQuery<Integer> query = sqlQueryFactory.select(constant(1))
                        .from(blueprintVersionTraces)
                        .where(equalsBlueprintVersionId(blueprintVersionId));

        return !querydslJdbcTemplate.query(query, new SingleColumnRowMapper<>(String.class)).isEmpty();
    }

    /**
     * SELECT ... FOR UPDATE locks the matching row until the surrounding transaction ends; the
     * rows it returns are thrown away. If no row matches, nothing is locked.
     */
    @Override
    protected void sqlLock(BlueprintVersionId blueprintVersionId) {
        SQLQuery<Integer> query = sqlQueryFactory.select(constant(1))
                .from(blueprintVersionTraces)
                .where(equalsBlueprintVersionId(blueprintVersionId))
                .forUpdate();

        querydslJdbcTemplate.queryForList(query);
    }

    /**
     * Only the JSON column is written here; the id columns used by the other queries are not set
     * by this insert. Returns the number of inserted rows.
     */
    @Override
    protected int sqlCreate(BlueprintVersionTrace item) {
        SQLInsertClause query = sqlQueryFactory.insert(blueprintVersionTraces)
                        .columns(blueprintVersionTraces.blueprintVersionTraceJson)
                        .values(toJsonbAsExpression(item));
        return querydslJdbcTemplate.update(query);
    }

    /**
     * Inserts the revision JSON together with the result of a subquery that reads the JSON
     * currently stored for this id. Because the data comes from the database and not from an
     * argument, calling this before a save records the old state, and calling it after records the
     * new one.
     */
    @Override
    protected int sqlCreateRevision(BlueprintVersionId blueprintVersionId, HistoryRevision revision) {
        SQLQuery<Object> selectData = buildSelectQuery().where(equalsBlueprintVersionId(blueprintVersionId));
        SQLInsertClause insert = sqlQueryFactory.insert(blueprintVersionTracesHistory)
                .set(blueprintVersionTracesHistory._revisionJson, toJsonb(revision))
                .set(blueprintVersionTracesHistory.blueprintVersionTraceJson, (Object) selectData);

        return querydslJdbcTemplate.update(insert);
    }

    /**
     * Replaces the whole JSON document of the row with the same id; returns 0 when no such row
     * exists.
     */
    @Override
    protected int sqlSave(BlueprintVersionTrace item) {
        SQLUpdateClause query = sqlQueryFactory.update(blueprintVersionTraces)
                        .set(blueprintVersionTraces.blueprintVersionTraceJson, toJsonb(item))
                        .where(equalsBlueprintVersionId(item.blueprintVersionId));
        return querydslJdbcTemplate.update(query);
    }

    @Override
    protected int sqlDelete(BlueprintVersionId blueprintVersionId) {
        SQLDeleteClause query = sqlQueryFactory.delete(blueprintVersionTraces)
                        .where(equalsBlueprintVersionId(blueprintVersionId));
        return querydslJdbcTemplate.update(query);
    }

    /**
     * Reads the JSON of the single row matching the id and parses it through the row mapper.
     */
    @Override
    protected BlueprintVersionTrace sqlGet(BlueprintVersionId blueprintVersionId) {
        SQLQuery<Object> query = buildSelectQuery().where(equalsBlueprintVersionId(blueprintVersionId));
        return querydslJdbcTemplate.queryForObject(query, blueprintVersionTraceRowMapper);
    }

    /**
     * Streams every trace in the table with no filter.
     */
    @Override
    protected Stream<BlueprintVersionTrace> sqlListStream() {
        return querydslJdbcTemplate.queryForStream(
                buildSelectQuery(),
                blueprintVersionTraceRowMapper);
    }

    /**
     * Matches the origin version column instead of the version column. For example, for blueprint
     * b1 and version v2 it returns the traces of b1 whose origin version is v2. Spring data access
     * failures are logged and rethrown as the IOException this method declares.
     */
    @Override
    public List<BlueprintVersionTrace> listByOriginVersion(BlueprintVersionId blueprintVersionId) throws IOException {
        SQLQuery<?> query = buildSelectQuery()
                .where(blueprintVersionTraces.blueprintVersionTraceBlueprintId.eq(blueprintVersionId.blueprintId)
                        .and(blueprintVersionTraces.blueprintVersionTraceOriginVersionId.eq((blueprintVersionId.versionId))));
        try {
            return querydslJdbcTemplate.query(query, blueprintVersionTraceRowMapper);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Both columns must match. For blueprint b1 and version v2, a row for b1 with version v3 is
     * excluded.
     */
    private BooleanExpression equalsBlueprintVersionId(BlueprintVersionId id) {
        return blueprintVersionTraces.blueprintVersionTraceBlueprintId.eq(id.blueprintId)
                .and(blueprintVersionTraces.blueprintVersionTraceVersionId.eq(id.versionId));
    }

    /**
     * Projects only the JSON column, which is the single column read back by the trace row mapper.
     */
    private SQLQuery<Object> buildSelectQuery() {
        return sqlQueryFactory.select(blueprintVersionTraces.blueprintVersionTraceJson)
                .from(blueprintVersionTraces);
    }

}
