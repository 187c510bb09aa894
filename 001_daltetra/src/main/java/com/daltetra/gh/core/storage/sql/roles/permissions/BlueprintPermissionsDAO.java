/*
 * Stores each blueprint's permissions as one JSON document in a SQL table keyed by blueprint id,
 * filling in the storage hooks that AbstractItemBasedDAO calls for existence checks, row locks,
 * create, save, delete, single reads, listing and history revisions. Every hook builds a Querydsl
 * query with sqlQueryFactory and runs it through querydslJdbcTemplate. Reads share
 * buildSelectQuery, which selects only the JSON column, and BlueprintPermissionsRowMapper, which
 * parses that column back into an object. A revision copies whatever JSON is stored at the moment
 * sqlCreateRevision runs into the history table, so it records the state before any later save or
 * delete.
 */
package com.daltetra.gh.core.storage.sql.roles.permissions;

import static com.daltetra.gh.core.storage.sql.model.QBlueprintPermissions.blueprintPermissions;
import static com.daltetra.gh.core.storage.sql.model.QBlueprintPermissionsHistory.blueprintPermissionsHistory;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.toJsonb;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.toJsonbAsExpression;

import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.storage.roles.permissions.IBlueprintPermissionsDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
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
public class BlueprintPermissionsDAO extends AbstractItemBasedDAO<String, BlueprintPermissions, BlueprintPermissions> implements IBlueprintPermissionsDAO {

	@Autowired
	private BlueprintPermissionsRowMapper blueprintPermissionsRowMapper;

	@Override
	protected EntityType getEntityType() {
		return EntityType.BLUEPRINT_PERMISSIONS;
	}

	@Override
	protected String getId(BlueprintPermissions item) {
		return item.blueprintId;
	}

	/**
	 * Selects the constant 1 for rows with this blueprint id and reports true when at least one
	 * row comes back; no row data is read.
	 */
	@Override
	protected boolean sqlExists(String id) {
		SQLQuery<Integer> query = sqlQueryFactory
				.select(Expressions.constant(1))
				.from(blueprintPermissions)
				.where(blueprintPermissions.blueprintPermissionsBlueprintId.eq(id));
		return !querydslJdbcTemplate.query(query, new SingleColumnRowMapper<>(String.class)).isEmpty();
	}

	/**
	 * SELECT ... FOR UPDATE row-locks the matching row until the surrounding transaction ends; the
	 * result is discarded, and when no row matches nothing is locked and no error is raised.
	 */
	@Override
	protected void sqlLock(String id) {
		SQLQuery<Integer> query = sqlQueryFactory
				.select(Expressions.constant(1))
				.from(blueprintPermissions)
				.where(blueprintPermissions.blueprintPermissionsBlueprintId.eq(id))
				.forUpdate();
		querydslJdbcTemplate.queryForList(query);
	}

	@Override
	protected int sqlCreate(BlueprintPermissions item) {
		SQLInsertClause query = sqlQueryFactory
				.insert(blueprintPermissions)
				.columns(blueprintPermissions.blueprintPermissionsJson)
				.values(toJsonbAsExpression(item));
		return querydslJdbcTemplate.update(query);
	}

	/**
	 * Builds one INSERT whose permissions value is a subquery over the live table, so the current
	 * JSON is copied inside the database next to the serialized revision; returns the number of
	 * history rows inserted.
	 */
	@Override
	protected int sqlCreateRevision(String id, HistoryRevision revision) {
		SQLQuery<Object> selectData = buildSelectQuery()
				.where(blueprintPermissions.blueprintPermissionsBlueprintId.eq(id));

		SQLInsertClause insert = sqlQueryFactory
				.insert(blueprintPermissionsHistory)
				.set(blueprintPermissionsHistory._revisionJson, toJsonb(revision))
				.set(blueprintPermissionsHistory.blueprintPermissionsJson, (Object) selectData);

		return querydslJdbcTemplate.update(insert);
	}

	/**
	 * Replaces the whole stored JSON of the row whose id equals item.blueprintId; returns the
	 * updated row count, which is 0 when no such row exists.
	 */
	@Override
	protected int sqlSave(BlueprintPermissions item) {
		SQLUpdateClause query = sqlQueryFactory
				.update(blueprintPermissions)
				.set(blueprintPermissions.blueprintPermissionsJson, toJsonb(item))
				.where(blueprintPermissions.blueprintPermissionsBlueprintId.eq(item.blueprintId));
		return querydslJdbcTemplate.update(query);
	}

	/**
	 * Returns the number of rows removed, 0 when the id is absent.
	 */
	@Override
	protected int sqlDelete(String id) {
		SQLDeleteClause query = sqlQueryFactory
				.delete(blueprintPermissions)
				.where(blueprintPermissions.blueprintPermissionsBlueprintId.eq(id));
		return querydslJdbcTemplate.update(query);
	}

	@Override
	protected BlueprintPermissions sqlGet(String id) {
		SQLQuery<?> query = buildSelectQuery()
				.where(blueprintPermissions.blueprintPermissionsBlueprintId.eq(id));
		return querydslJdbcTemplate.queryForObject(query, blueprintPermissionsRowMapper);
	}

	/**
	 * Streams every stored permissions document with no filter and no ORDER BY, so the row order
	 * is whatever the database returns.
	 */
	@Override
	protected Stream<BlueprintPermissions> sqlListStream() {
		return querydslJdbcTemplate.queryForStream(buildSelectQuery(), blueprintPermissionsRowMapper);
	}

	/**
	 * Shared by reads and revisions: it projects only the JSON column, which is the column
	 * BlueprintPermissionsRowMapper reads by name.
	 */
	private SQLQuery<Object> buildSelectQuery() {
		return sqlQueryFactory.select(blueprintPermissions.blueprintPermissionsJson)
				.from(blueprintPermissions);
	}
}
