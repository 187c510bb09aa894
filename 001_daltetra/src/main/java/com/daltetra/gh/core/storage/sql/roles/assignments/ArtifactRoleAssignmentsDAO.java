/*
 * Stores each artifact's role assignments as one JSON document per row in a table keyed by
 * artifact id, and fills in the SQL hooks that the inherited item-based DAO calls. Every read goes
 * through buildSelectQuery, which selects only the JSON column, and the injected row mapper turns
 * that column back into an object. Writes serialize the whole item with QueryBuilderUtils. A
 * revision is a snapshot copied inside the database from the live table into a history table,
 * stored next to the revision metadata.
 */
package com.daltetra.gh.core.storage.sql.roles.assignments;

import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;
import com.daltetra.gh.core.storage.roles.assignments.IArtifactRoleAssignmentsDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.model.QArtifactRoleAssignments;
import com.daltetra.gh.core.storage.sql.model.QArtifactRoleAssignmentsHistory;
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
public class ArtifactRoleAssignmentsDAO extends AbstractItemBasedDAO<String, ArtifactRoleAssignments, ArtifactRoleAssignments> implements IArtifactRoleAssignmentsDAO {

	/**
	 * Parses the single JSON column that buildSelectQuery returns; sqlGet and sqlListStream both
	 * use it.
	 */
	@Autowired private ArtifactRoleAssignmentsRowMapper artifactRoleAssignmentsRowMapper;

	@Override
	protected EntityType getEntityType() {
		return EntityType.ARTIFACT_ROLE_ASSIGNMENTS;
	}

	@Override
	protected boolean sqlExists(String id) {
		// Selects a constant instead of the row, so only presence matters: any matching row makes
		// the list non-empty and the result true, and zero rows gives false.
		SQLQuery<Integer> query = sqlQueryFactory
				.select(Expressions.constant(1))
				.from(QArtifactRoleAssignments.artifactRoleAssignments)
				.where(QArtifactRoleAssignments.artifactRoleAssignments.artifactRoleAssignmentsArtifactId.eq(id));
		return !querydslJdbcTemplate.query(query, new SingleColumnRowMapper<String>(String.class)).isEmpty();
	}

	@Override
	protected void sqlLock(String id) {
		// FOR UPDATE holds a row lock until the surrounding transaction ends, and the rows read
		// are thrown away. When no row matches, nothing is locked.
		SQLQuery<Integer> query = sqlQueryFactory
				.select(Expressions.constant(1))
				.from(QArtifactRoleAssignments.artifactRoleAssignments)
				.where(QArtifactRoleAssignments.artifactRoleAssignments.artifactRoleAssignmentsArtifactId.eq(id))
				.forUpdate();
		querydslJdbcTemplate.queryForList(query);
	}

	@Override
	protected int sqlCreate(ArtifactRoleAssignments item) {
		// Only the JSON column is given a value; no separate artifact id is bound in this insert.
		SQLInsertClause query = sqlQueryFactory
				.insert(QArtifactRoleAssignments.artifactRoleAssignments)
				.columns(QArtifactRoleAssignments.artifactRoleAssignments.artifactRoleAssignmentsJson)
				.values(QueryBuilderUtils.toJsonbAsExpression(item));
		return querydslJdbcTemplate.update(query);
	}

	@Override
	protected int sqlSave(ArtifactRoleAssignments item) {
		// Replaces the whole stored document, matched on item.artifactId, the same key getId
		// returns. The result is the count of affected rows, so 0 means no row had that id.
		SQLUpdateClause query = sqlQueryFactory
				.update(QArtifactRoleAssignments.artifactRoleAssignments)
				.set(QArtifactRoleAssignments.artifactRoleAssignments.artifactRoleAssignmentsJson, QueryBuilderUtils.toJsonb(item))
				.where(QArtifactRoleAssignments.artifactRoleAssignments.artifactRoleAssignmentsArtifactId.eq(item.artifactId));
		return querydslJdbcTemplate.update(query);
	}

	@Override
	protected int sqlDelete(String id) {
		// Returns the number of rows removed, so a missing id gives 0 rather than an error here.
		SQLDeleteClause query = sqlQueryFactory
				.delete(QArtifactRoleAssignments.artifactRoleAssignments)
				.where(QArtifactRoleAssignments.artifactRoleAssignments.artifactRoleAssignmentsArtifactId.eq(id));
		return querydslJdbcTemplate.update(query);
	}

	@Override
	protected int sqlCreateRevision(String id, HistoryRevision revision) {
		// A subquery inside the insert copies the current JSON instead of reading it into Java, so
		// the history row holds whatever is stored when this runs. After sqlDelete, or for an
		// unknown id, the subquery finds no row.
		SQLQuery<Object> selectData = buildSelectQuery()
				.where(QArtifactRoleAssignments.artifactRoleAssignments.artifactRoleAssignmentsArtifactId.eq(id));
		SQLInsertClause insert = sqlQueryFactory
				.insert(QArtifactRoleAssignmentsHistory.artifactRoleAssignmentsHistory)
				.set(QArtifactRoleAssignmentsHistory.artifactRoleAssignmentsHistory._revisionJson, QueryBuilderUtils.toJsonb(revision))
				.set(QArtifactRoleAssignmentsHistory.artifactRoleAssignmentsHistory.artifactRoleAssignmentsJson, (Object) selectData);
		return querydslJdbcTemplate.update(insert);
	}

	@Override
	protected ArtifactRoleAssignments sqlGet(String id) {
		SQLQuery<?> query = buildSelectQuery()
				.where(QArtifactRoleAssignments.artifactRoleAssignments.artifactRoleAssignmentsArtifactId.eq(id));
		// The row mapper turns the selected JSON column into the item. The lookup uses the same id
		// column as exists, lock, save and delete.
		return querydslJdbcTemplate.queryForObject(query, artifactRoleAssignmentsRowMapper);
	}

	@Override
	protected Stream<ArtifactRoleAssignments> sqlListStream() {
		// Lists every row, with no filter, through the same single-column select.
		return querydslJdbcTemplate.queryForStream(buildSelectQuery(), artifactRoleAssignmentsRowMapper);
	}

	@Override
	protected String getId(ArtifactRoleAssignments item) {
		return item.artifactId;
	}

	/**
	 * Shared by get, list and revision, so all three read exactly the column the row mapper looks
	 * up by name.
	 */
	private SQLQuery<Object> buildSelectQuery() {
		return sqlQueryFactory
				.select(QArtifactRoleAssignments.artifactRoleAssignments.artifactRoleAssignmentsJson)
				.from(QArtifactRoleAssignments.artifactRoleAssignments);
	}

}
