/*
 * Stores blueprints as JSON documents in the blueprints table through Querydsl, filling in the SQL
 * hooks that AbstractItemBasedDAO calls. Writes put the whole item into the single blueprintJson
 * column and match rows by blueprintId. Reads go through one shared query that left-joins role
 * assignments and permissions, and enrichedBlueprintRowMapper turns each row into an
 * EnrichedBlueprint. A history revision copies the JSON as it is stored at the moment of the call
 * into the history table, inside the same insert statement.
 */
package com.daltetra.gh.core.storage.sql.blueprints;

import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.storage.blueprints.IBlueprintDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.model.QBlueprintPermissions;
import com.daltetra.gh.core.storage.sql.model.QBlueprintRoleAssignments;
import com.daltetra.gh.core.storage.sql.model.QBlueprints;
import com.daltetra.gh.core.storage.sql.model.QBlueprintsHistory;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.SQLQueryFactory;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLInsertClause;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class BlueprintDAO extends AbstractItemBasedDAO<String, Blueprint, EnrichedBlueprint> implements IBlueprintDAO {

    /**
     * Maps rows of the enriched query built by buildSelectFromEnrichedBlueprintQuery; sqlGet and
     * sqlListStream both use it, so it depends on that query's column order.
     */
    @Autowired
    private EnrichedBlueprintRowMapper enrichedBlueprintRowMapper;



    @Override
    protected EntityType getEntityType() {
        return EntityType.BLUEPRINT;
    }

    @Override
    protected String getId(Blueprint item) {
        return item.id;
    }

    /******************************************************************
     * SQL
     ******************************************************************/

    @Override
    protected boolean sqlExists(String id) {
        // Selects a constant rather than any column, because only whether a row exists matters.
        SQLQuery<Integer> query = sqlQueryFactory.select(Expressions.constant(1))
                .from(QBlueprints.blueprints)
                .where(QBlueprints.blueprints.blueprintId.eq(id));
        // Any returned row means the id exists; the mapped values themselves are never read.
        return !querydslJdbcTemplate.query(query, new SingleColumnRowMapper<>(String.class)).isEmpty();
    }

    @Override
    protected void sqlLock(String id) {
        // SELECT ... FOR UPDATE locks the matching blueprint row for the surrounding transaction;
        // if no row has this id, nothing is locked and no error is raised.
        SQLQuery<Integer> query = sqlQueryFactory.select(Expressions.constant(1))
                .from(QBlueprints.blueprints)
                .where(QBlueprints.blueprints.blueprintId.eq(id))
                .forUpdate();

        // The result is discarded; running the query is what takes the lock.
        querydslJdbcTemplate.queryForList(query);
    }

    @Override
    protected int sqlCreate(Blueprint item) {
        // Only the JSON column is written; blueprintId is not set by this insert, although every
        // other method here filters on it.
        SQLInsertClause query = sqlQueryFactory.insert(QBlueprints.blueprints)
                .columns(QBlueprints.blueprints.blueprintJson)
                .values(QueryBuilderUtils.toJsonbAsExpression(item));
        // Returns the affected row count, so the caller can check that exactly one row was
        // created.
        return querydslJdbcTemplate.update(query);
    }

    @Override
    protected int sqlCreateRevision(String id, HistoryRevision revision) {
        // Built as a subquery and never run on its own; it supplies the stored JSON to the history
        // insert below.
        SQLQuery<Object> selectData =
                sqlQueryFactory.select(QBlueprints.blueprints.blueprintJson)
                .from(QBlueprints.blueprints)
                .where(QBlueprints.blueprints.blueprintId.eq(id));

        // The history row takes the revision metadata as JSONB plus the current blueprint JSON
        // selected in SQL, so the document never passes back through Java.
        SQLInsertClause insert =
                sqlQueryFactory.insert(QBlueprintsHistory.blueprintsHistory)
                .set(QBlueprintsHistory.blueprintsHistory._revisionJson, QueryBuilderUtils.toJsonb(revision))
                .set(QBlueprintsHistory.blueprintsHistory.blueprintJson, (Object) selectData);

        return querydslJdbcTemplate.update(insert);
    }

    @Override
    protected int sqlSave(Blueprint item) {
        // Replaces the whole stored JSON document; no fields are merged. If no row has item.id,
        // the count is 0.
        SQLUpdateClause query = sqlQueryFactory.update(QBlueprints.blueprints)
                .set(QBlueprints.blueprints.blueprintJson, QueryBuilderUtils.toJsonb(item))
                .where(QBlueprints.blueprints.blueprintId.eq(item.id));
        return querydslJdbcTemplate.update(query);
    }

    @Override
    protected int sqlDelete(String id) {
        // Deletes only the main blueprint row; this statement does not touch the history, role
        // assignment or permission tables.
        SQLDeleteClause query = sqlQueryFactory.delete(QBlueprints.blueprints)
                .where(QBlueprints.blueprints.blueprintId.eq(id));
        return querydslJdbcTemplate.update(query);
    }

    @Override
    protected EnrichedBlueprint sqlGet(String id) {

        // Narrows the shared enriched query to one blueprint, so sqlGet and sqlListStream build
        // the same row shape.
        SQLQuery<?> query = buildSelectFromEnrichedBlueprintQuery(sqlQueryFactory)
                .where(QBlueprints.blueprints.blueprintId.eq(id));

        return querydslJdbcTemplate.queryForObject(query, enrichedBlueprintRowMapper);
    }

    @Override
    protected Stream<EnrichedBlueprint> sqlListStream() {
        SQLQuery<?> query = buildSelectFromEnrichedBlueprintQuery(sqlQueryFactory);
        // Returns one EnrichedBlueprint for each row of the unfiltered enriched query.
        return querydslJdbcTemplate.queryForStream(query, enrichedBlueprintRowMapper);
    }

    /******************************************************************
     * Common enriched query
     ******************************************************************/
    private static SQLQuery<?> buildSelectFromEnrichedBlueprintQuery(SQLQueryFactory sqlQueryFactory) {
        // Left joins keep a blueprint that has no role assignment or permission row; those two
        // JSON columns then come back null. The select order (blueprint, role assignments,
        // permissions) is the row layout the mapper receives.
        SQLQuery<?> sqlQuery = sqlQueryFactory.query();

        sqlQuery
                .from(QBlueprints.blueprints)
                .leftJoin(QBlueprintRoleAssignments.blueprintRoleAssignments).on(
                    QBlueprintRoleAssignments.blueprintRoleAssignments.blueprintRoleAssignmentsBlueprintId.eq((Expression) QBlueprints.blueprints.blueprintId)
                )
                .leftJoin(QBlueprintPermissions.blueprintPermissions).on(
                    QBlueprintPermissions.blueprintPermissions.blueprintPermissionsBlueprintId.eq((Expression) QBlueprints.blueprints.blueprintId)
                )
                .select(
                    QBlueprints.blueprints.blueprintJson,
                    QBlueprintRoleAssignments.blueprintRoleAssignments.blueprintRoleAssignmentsJson,
                    QBlueprintPermissions.blueprintPermissions.blueprintPermissionsJson
                );

        return sqlQuery;
    }

}
