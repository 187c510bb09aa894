/*
 * Keeps each blueprint's role assignments as a single JSON document per row in a table keyed by
 * blueprint id, and supplies the SQL hooks that the inherited item-based DAO calls. Reads select
 * only the JSON column via buildSelectQuery and map it back to an object with the injected row
 * mapper. Creates and saves serialize the entire item through QueryBuilderUtils. A revision copies
 * the live document into the history table inside the database, together with the serialized
 * revision.
 */
package com.daltetra.gh.core.storage.sql.roles.assignments;

import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.storage.roles.assignments.IBlueprintRoleAssignmentsDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.model.QBlueprintRoleAssignments;
import com.daltetra.gh.core.storage.sql.model.QBlueprintRoleAssignmentsHistory;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLInsertClause;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class BlueprintRoleAssignmentsDAO extends AbstractItemBasedDAO<String, BlueprintRoleAssignments, BlueprintRoleAssignments> implements IBlueprintRoleAssignmentsDAO {

	/**
	 * Maps the one JSON column produced by buildSelectQuery; both sqlGet and sqlListStream depend
	 * on it.
	 */
	@Autowired private BlueprintRoleAssignmentsRowMapper blueprintRoleAssignmentsRowMapper;

	@Override
	protected EntityType getEntityType() {
		return EntityType.BLUEPRINT_ROLE_ASSIGNMENTS;
	}

	@Override
	protected String getId(BlueprintRoleAssignments item) {
		// This field is also the key sqlSave matches on, so the item passed to save must carry the
		// id of an existing row.
		return item.blueprintId;
	}

	@Override
	protected boolean sqlExists(String id) {
		// Only existence is tested: the constant 1 is selected, and a non-empty result list means
		// at least one row has this blueprint id.
		SQLQuery<Integer> query = sqlQueryFactory
				.select(Expressions.constant(1))
				.from(QBlueprintRoleAssignments.blueprintRoleAssignments)
				.where(QBlueprintRoleAssignments.blueprintRoleAssignments.blueprintRoleAssignmentsBlueprintId.eq(id));
		return !querydslJdbcTemplate.query(query, new SingleColumnRowMapper<String>(String.class)).isEmpty();
	}

	@Override
	protected void sqlLock(String id) {
		// SELECT FOR UPDATE locks the matching row until the transaction ends. The result is
		// discarded, and if no row matches there is nothing to lock.
		SQLQuery<Integer> query = sqlQueryFactory
				.select(Expressions.constant(1))
				.from(QBlueprintRoleAssignments.blueprintRoleAssignments)
				.where(QBlueprintRoleAssignments.blueprintRoleAssignments.blueprintRoleAssignmentsBlueprintId.eq(id))
				.forUpdate();
		querydslJdbcTemplate.queryForList(query);
	}

	@Override
	protected int sqlCreate(BlueprintRoleAssignments item) {
		// The insert writes just the JSON column; no blueprint id value is bound alongside it.
		SQLInsertClause query = sqlQueryFactory
				.insert(QBlueprintRoleAssignments.blueprintRoleAssignments)
				.columns(QBlueprintRoleAssignments.blueprintRoleAssignments.blueprintRoleAssignmentsJson)
				.values(QueryBuilderUtils.toJsonbAsExpression(item));
		return querydslJdbcTemplate.update(query);
	}

	@Override
	protected int sqlCreateRevision(String id, HistoryRevision revision) {
		// The snapshot is taken by a subquery in the same statement, so it reflects the stored row
		// at the moment of the call, not the item in memory. If the row is absent, the subquery
		// yields no value.
		SQLQuery<Object> selectData = buildSelectQuery()
				.where(QBlueprintRoleAssignments.blueprintRoleAssignments.blueprintRoleAssignmentsBlueprintId.eq(id));
		SQLInsertClause insert = sqlQueryFactory
				.insert(QBlueprintRoleAssignmentsHistory.blueprintRoleAssignmentsHistory)
				.set(QBlueprintRoleAssignmentsHistory.blueprintRoleAssignmentsHistory._revisionJson, QueryBuilderUtils.toJsonb(revision))
				.set(QBlueprintRoleAssignmentsHistory.blueprintRoleAssignmentsHistory.blueprintRoleAssignmentsJson, (Object) selectData);
		return querydslJdbcTemplate.update(insert);
	}

	@Override
	protected int sqlSave(BlueprintRoleAssignments item) {
		// Overwrites the full document of the row whose id equals item.blueprintId. The update
		// count is returned, so 0 signals that no such row exists.
		SQLUpdateClause query = sqlQueryFactory
				.update(QBlueprintRoleAssignments.blueprintRoleAssignments)
				.set(QBlueprintRoleAssignments.blueprintRoleAssignments.blueprintRoleAssignmentsJson, QueryBuilderUtils.toJsonb(item))
				.where(QBlueprintRoleAssignments.blueprintRoleAssignments.blueprintRoleAssignmentsBlueprintId.eq(item.blueprintId));
		return querydslJdbcTemplate.update(query);
	}

	@Override
	protected int sqlDelete(String id) {
		// Returns the deleted row count; an unknown id yields 0.
		SQLDeleteClause query = sqlQueryFactory
				.delete(QBlueprintRoleAssignments.blueprintRoleAssignments)
				.where(QBlueprintRoleAssignments.blueprintRoleAssignments.blueprintRoleAssignmentsBlueprintId.eq(id));
		return querydslJdbcTemplate.update(query);
	}

	@Override
	protected BlueprintRoleAssignments sqlGet(String id) {
		// Filters the shared select by blueprint id, and the row mapper parses the resulting JSON
		// column.
		SQLQuery<?> query = buildSelectQuery()
				.where(QBlueprintRoleAssignments.blueprintRoleAssignments.blueprintRoleAssignmentsBlueprintId.eq(id));
		return querydslJdbcTemplate.queryForObject(query, blueprintRoleAssignmentsRowMapper);
	}

	@Override
	protected Stream<BlueprintRoleAssignments> sqlListStream() {
		// Streams all rows without a filter, each mapped from the JSON column.
		return querydslJdbcTemplate.queryForStream(buildSelectQuery(), blueprintRoleAssignmentsRowMapper);
	}

	/**
	 * The single place that names the selected column, which keeps get, list and revision in step
	 * with the name the row mapper expects.
	 */
	private SQLQuery<Object> buildSelectQuery() {
		return sqlQueryFactory
				.select(QBlueprintRoleAssignments.blueprintRoleAssignments.blueprintRoleAssignmentsJson)
				.from(QBlueprintRoleAssignments.blueprintRoleAssignments);
	}

}
