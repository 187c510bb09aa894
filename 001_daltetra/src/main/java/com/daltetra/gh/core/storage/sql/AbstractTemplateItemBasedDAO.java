package com.daltetra.gh.core.storage.sql;

import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.RelationalPathBase;
import com.querydsl.sql.SQLQuery;

import java.util.stream.Stream;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SingleColumnRowMapper;

/**
 * Item DAO for a table holding one JSON document per item (read back as the item itself) and a
 * history table holding a revision JSON next to a copy of the item JSON. Subclasses name the
 * tables, columns, id condition and row mapper; the sql* methods are written once here.
 */
public abstract class AbstractTemplateItemBasedDAO<ID, TYPE> extends AbstractItemBasedDAO<ID, TYPE, TYPE> {

	protected abstract RowMapper<TYPE> getRowMapper();

	protected abstract RelationalPathBase<?> getItemTablePath();

	protected abstract SimplePath<Object> getItemTableJsonColumnPath();

	protected abstract Predicate getIdCondition(ID id);

	protected abstract RelationalPathBase<?> getHistoryTablePath();

	protected abstract SimplePath<Object> getHistoryRevisionColumnPath();

	protected abstract SimplePath<Object> getHistoryJsonColumnPath();

	// SELECT <json> FROM <table>
	protected SQLQuery<?> buildBaseSelectQuery() {
		return sqlQueryFactory.select(getItemTableJsonColumnPath()).from(getItemTablePath());
	}

	@Override
	protected boolean sqlExists(ID id) {
		SQLQuery<Integer> query = sqlQueryFactory.select(Expressions.constant(1))
				.from(getItemTablePath())
				.where(getIdCondition(id));
		return !querydslJdbcTemplate.query(query, new SingleColumnRowMapper<>(String.class)).isEmpty();
	}

	@Override
	protected void sqlLock(ID id) {
		querydslJdbcTemplate.queryForList(sqlQueryFactory.select(Expressions.constant(1))
				.from(getItemTablePath())
				.where(getIdCondition(id))
				.forUpdate());
	}

	// INSERT INTO <table>(<json>) VALUES ($1::jsonb); the key columns are derived from the JSON
	@Override
	protected int sqlCreate(TYPE item) {
		return querydslJdbcTemplate.update(sqlQueryFactory.insert(getItemTablePath())
				.columns(getItemTableJsonColumnPath())
				.values(QueryBuilderUtils.toJsonbAsExpression(item)));
	}

	// INSERT INTO <history>(<revision>, <json>) VALUES ($1::jsonb, (SELECT <json> FROM <table> WHERE <id>))
	@Override
	protected int sqlCreateRevision(ID id, HistoryRevision revision) {
		SQLQuery<Object> selectData = sqlQueryFactory.select(getItemTableJsonColumnPath())
				.from(getItemTablePath())
				.where(getIdCondition(id));
		return querydslJdbcTemplate.update(sqlQueryFactory.insert(getHistoryTablePath())
				.set(getHistoryRevisionColumnPath(), QueryBuilderUtils.toJsonb(revision))
				.set(getHistoryJsonColumnPath(), (Object) selectData));
	}

	@Override
	protected int sqlSave(TYPE item) {
		return querydslJdbcTemplate.update(sqlQueryFactory.update(getItemTablePath())
				.set(getItemTableJsonColumnPath(), QueryBuilderUtils.toJsonb(item))
				.where(getIdCondition(getId(item))));
	}

	@Override
	protected int sqlDelete(ID id) {
		return querydslJdbcTemplate.update(sqlQueryFactory.delete(getItemTablePath()).where(getIdCondition(id)));
	}

	@Override
	protected TYPE sqlGet(ID id) {
		return querydslJdbcTemplate.queryForObject(buildBaseSelectQuery().where(getIdCondition(id)), getRowMapper());
	}

	@Override
	protected Stream<TYPE> sqlListStream() {
		return querydslJdbcTemplate.queryForStream(buildBaseSelectQuery(), getRowMapper());
	}
}
