/*
 * Stores blueprint versions as JSON rows keyed by the pair (blueprint id, version id),
 * implementing the SQL hooks of AbstractItemBasedDAO plus a per-blueprint listing. Every statement
 * aimed at a single version filters through equalsBlueprintVersionId, which rejects a null or
 * blank id part before any SQL runs. All reads share one enriched query. It inner-joins the parent
 * blueprint and the version trace, left-joins role assignments and permissions, and adds a
 * correlated signoff-configuration subquery. enrichedBlueprintVersionRowMapper turns those six
 * columns into an EnrichedBlueprintVersion. A revision copies the stored version JSON into the
 * history table within the insert itself.
 */
package com.daltetra.gh.core.storage.sql.blueprints;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.model.QBlueprintPermissions;
import com.daltetra.gh.core.storage.sql.model.QBlueprintRoleAssignments;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionTraces;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersions;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionsHistory;
import com.daltetra.gh.core.storage.sql.model.QBlueprints;
import com.daltetra.gh.core.storage.sql.signoff.SignoffsConfigurationsDAO;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.SQLQueryFactory;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLInsertClause;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class BlueprintVersionDAO extends AbstractItemBasedDAO<BlueprintVersionId, BlueprintVersion, EnrichedBlueprintVersion> implements IBlueprintVersionDAO {

    /**
     * Used only by listByBlueprint, to record database access failures before they are rethrown.
     */
    private static DKULogger logger = DKULogger.getLogger("gh.storage.blueprint-versions");

    /**
     * Maps rows of buildSelectFromEnrichedBlueprintVersionQuery, so it depends on that query's
     * six-column order.
     */
    @Autowired
    private EnrichedBlueprintVersionRowMapper enrichedBlueprintVersionRowMapper;



    @Override
    protected EntityType getEntityType() {
        return EntityType.BLUEPRINT_VERSION;
    }

    @Override
    protected BlueprintVersionId getId(BlueprintVersion item) {
        return item.id;
    }

    /******************************************************************
     * SQL
     ******************************************************************/

    @Override
    protected boolean sqlExists(BlueprintVersionId id) {

        // Only whether a row comes back matters, so a constant is selected; the composite id is
        // checked first and throws if incomplete.
        SQLQuery<Integer> query = sqlQueryFactory.select(Expressions.constant(1))
                .from(QBlueprintVersions.blueprintVersions)
                .where(equalsBlueprintVersionId(id));

        return !querydslJdbcTemplate.query(query, new SingleColumnRowMapper<>(String.class)).isEmpty();
    }

    @Override
    protected void sqlLock(BlueprintVersionId id) {

        // Joining the parent blueprint means FOR UPDATE covers the matched rows of both tables. A
        // version whose blueprint row is missing matches nothing and locks nothing.
        SQLQuery<?> query = sqlQueryFactory.select(Expressions.constant(1))
                .from(QBlueprintVersions.blueprintVersions)
                .innerJoin(QBlueprints.blueprints).on(
                        QBlueprints.blueprints.blueprintId.eq((Expression) QBlueprintVersions.blueprintVersions.blueprintVersionBlueprintId)
                )
                .where(equalsBlueprintVersionId(id))
                .forUpdate();
        // The result is discarded; running the query is what takes the locks.
        querydslJdbcTemplate.queryForList(query);
    }

    @Override
    protected int sqlCreate(BlueprintVersion item) {
        // Only the JSON column is inserted; the two key columns that equalsBlueprintVersionId
        // filters on are not set by this statement.
        SQLInsertClause query = sqlQueryFactory.insert(QBlueprintVersions.blueprintVersions)
                .columns(QBlueprintVersions.blueprintVersions.blueprintVersionJson)
                .values(QueryBuilderUtils.toJsonbAsExpression(item));
        return querydslJdbcTemplate.update(query);
    }

    @Override
    protected int sqlCreateRevision(BlueprintVersionId blueprintVersionId, HistoryRevision revision) {
        // A subquery embedded in the insert below; building it validates the id, so an incomplete
        // id fails before any statement is sent.
        SQLQuery<Object> selectData =
                sqlQueryFactory.select(QBlueprintVersions.blueprintVersions.blueprintVersionJson)
                        .from(QBlueprintVersions.blueprintVersions)
                        .where(equalsBlueprintVersionId(blueprintVersionId));


        // Writes the revision metadata together with the version JSON currently stored, selected
        // in SQL within the same statement.
        SQLInsertClause insert =
                sqlQueryFactory.insert(QBlueprintVersionsHistory.blueprintVersionsHistory)
                .set(QBlueprintVersionsHistory.blueprintVersionsHistory._revisionJson, QueryBuilderUtils.toJsonb(revision))
                .set(QBlueprintVersionsHistory.blueprintVersionsHistory.blueprintVersionJson, (Object) selectData);

        return querydslJdbcTemplate.update(insert);
    }

    @Override
    protected int sqlSave(BlueprintVersion item) {
        // Overwrites the whole version JSON for item.id; the result is 0 when no such version row
        // exists.
        SQLUpdateClause query = sqlQueryFactory.update(QBlueprintVersions.blueprintVersions)
                .set(QBlueprintVersions.blueprintVersions.blueprintVersionJson, QueryBuilderUtils.toJsonb(item))
                .where(equalsBlueprintVersionId(item.id));
        return querydslJdbcTemplate.update(query);
    }

    @Override
    protected int sqlDelete(BlueprintVersionId id) {
        // Removes only the version row; traces, signoff configurations and history rows are not
        // touched by this statement.
        SQLDeleteClause query = sqlQueryFactory.delete(QBlueprintVersions.blueprintVersions)
                .where(equalsBlueprintVersionId(id));
        return querydslJdbcTemplate.update(query);
    }

    @Override
    protected EnrichedBlueprintVersion sqlGet(BlueprintVersionId id) {

        // Narrows the shared enriched query to one version by both key parts.
        SQLQuery<?> query = buildSelectFromEnrichedBlueprintVersionQuery(sqlQueryFactory)
                .where(equalsBlueprintVersionId(id));

        return querydslJdbcTemplate.queryForObject(query, enrichedBlueprintVersionRowMapper);
    }

    @Override
    protected Stream<EnrichedBlueprintVersion> sqlListStream() {
        // Lists every version of every blueprint. Because of the inner joins, a version that lacks
        // its blueprint row or its trace row does not appear.
        return querydslJdbcTemplate.queryForStream(buildSelectFromEnrichedBlueprintVersionQuery(sqlQueryFactory), enrichedBlueprintVersionRowMapper);
    }

    @Override
    public List<EnrichedBlueprintVersion> listByBlueprint(String blueprintId) throws IOException {
        // Filters on the joined blueprint's id, which the inner join makes equal to the version's
        // blueprint id. Unlike the single-version methods, the argument is not checked, and an
        // unknown id yields an empty list.
        SQLQuery<?> query = buildSelectFromEnrichedBlueprintVersionQuery(sqlQueryFactory)
                .where(QBlueprints.blueprints.blueprintId.eq(blueprintId));

        try {
            return querydslJdbcTemplate.query(query, enrichedBlueprintVersionRowMapper);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /******************************************************************
     * Common expressions
     ******************************************************************/
    private BooleanExpression equalsBlueprintVersionId(BlueprintVersionId id) {
        // Both parts must be non-blank: StringUtils.isBlank treats whitespace as blank, so
        // versionId "  " is rejected just like null or "".
        if (id == null || StringUtils.isBlank(id.blueprintId) || StringUtils.isBlank(id.versionId))
            throw ErrorContext.iae("Blueprint version ID is required");

        // Matching on both key columns is what picks out a single version; blueprintId alone would
        // match every version of that blueprint.
        return QBlueprintVersions.blueprintVersions.blueprintVersionBlueprintId.eq(id.blueprintId).and(
                QBlueprintVersions.blueprintVersions.blueprintVersionVersionId.eq(id.versionId));
    }

    /******************************************************************
     * Common enriched query
     ******************************************************************/
    private static SQLQuery<?> buildSelectFromEnrichedBlueprintVersionQuery(SQLQueryFactory sqlQueryFactory) {
        // Every single-version read and every list is built on this query, so changing a join or
        // the column order changes all of them and the row mapper together.
        SQLQuery<?> sqlQuery = sqlQueryFactory.query();

        sqlQuery
                .from(QBlueprintVersions.blueprintVersions)
                .innerJoin(QBlueprints.blueprints).on(
                    QBlueprints.blueprints.blueprintId.eq((Expression) QBlueprintVersions.blueprintVersions.blueprintVersionBlueprintId)
                )
                .innerJoin(QBlueprintVersionTraces.blueprintVersionTraces).on(
                    QBlueprintVersionTraces.blueprintVersionTraces.blueprintVersionTraceBlueprintId.eq(
                        (Expression) QBlueprintVersions.blueprintVersions.blueprintVersionBlueprintId
                    ).and(
                    QBlueprintVersionTraces.blueprintVersionTraces.blueprintVersionTraceVersionId.eq(
                        (Expression) QBlueprintVersions.blueprintVersions.blueprintVersionVersionId)
                ))
                .leftJoin(QBlueprintRoleAssignments.blueprintRoleAssignments).on(
                    QBlueprintRoleAssignments.blueprintRoleAssignments.blueprintRoleAssignmentsBlueprintId.eq((Expression) QBlueprints.blueprints.blueprintId)
                )
                .leftJoin(QBlueprintPermissions.blueprintPermissions).on(
                    QBlueprintPermissions.blueprintPermissions.blueprintPermissionsBlueprintId.eq((Expression) QBlueprints.blueprints.blueprintId)
                )
                .select(
                    QBlueprints.blueprints.blueprintJson,
                    QBlueprintVersions.blueprintVersions.blueprintVersionJson,
                    QBlueprintVersionTraces.blueprintVersionTraces.blueprintVersionTraceJson,
                    SignoffsConfigurationsDAO.buildSignoffsConfigurationsByBlueprintVersionSubQuery(
                            (Expression) QBlueprintVersions.blueprintVersions.blueprintVersionBlueprintId,
                            (Expression) QBlueprintVersions.blueprintVersions.blueprintVersionVersionId),
                    QBlueprintRoleAssignments.blueprintRoleAssignments.blueprintRoleAssignmentsJson,
                    QBlueprintPermissions.blueprintPermissions.blueprintPermissionsJson
                );

        return sqlQuery;
    }

}
