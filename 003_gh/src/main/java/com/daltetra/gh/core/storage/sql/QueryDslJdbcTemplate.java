/*
 * Turns Querydsl queries and DML clauses into plain SQL text plus an argument array, then runs
 * them through the inherited JdbcTemplate methods. Each overload calls getSQL() on the Querydsl
 * object, converts its bindings with getBindingsObjArray and hands both to the matching
 * JdbcTemplate method. Read methods also pass through logRequest first; update, batchUpdate and
 * execute do not log. For clauses, getSQL() returns a list, and most methods read only its first
 * entry.
 */
package com.daltetra.gh.core.storage.sql;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKULogger;
import com.querydsl.sql.SQLBindings;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.AbstractSQLClause;
import com.querydsl.sql.types.Null;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.RowMapperResultSetExtractor;

/**
 * We need to use querydsl and to map the result
 */
public class QueryDslJdbcTemplate extends JdbcTemplate {

	public QueryDslJdbcTemplate(DataSource dataSource) {
		super(dataSource);
		// The fetch size is the number of rows the driver pulls per round trip, which matters most
		// for queryForStream; when the parameter is unset it is 5.
		setFetchSize(DKUApp.getParams().getIntParam("dku.govern.jdbc.stream-fetch-size", 5));
	}

	public <T> T queryForObject(SQLQuery<?> pr, Class<T> requiredType) throws DataAccessException {
		SQLBindings sqlBindings = pr.getSQL();
		logRequest(sqlBindings);
		return queryForObject(sqlBindings.getSQL(), requiredType, getBindingsObjArray(sqlBindings));
	}

	public <T> T queryForObject(SQLQuery<?> sq, RowMapper<T> fields) {
		SQLBindings sqlBindings = sq.getSQL();
		logRequest(sqlBindings);
		return queryForObject(sqlBindings.getSQL(), fields, getBindingsObjArray(sqlBindings));
	}

	public <T> T queryForObject(AbstractSQLClause<?> sq, RowMapper<T> fields) throws DataAccessException {
		// Only the first SQL entry is used
		SQLBindings sqlBindings = sq.getSQL().get(0);
		logRequest(sqlBindings);
		return queryForObject(sqlBindings.getSQL(), fields, getBindingsObjArray(sqlBindings));
	}

	public <T> List<T> query(SQLQuery<?> pr, RowMapper<T> fields) throws DataAccessException {
		SQLBindings sqlBindings = pr.getSQL();
		logRequest(sqlBindings);
		return query(sqlBindings.getSQL(), new RowMapperResultSetExtractor<T>(fields), getBindingsObjArray(sqlBindings));
	}

	public <T> T query(SQLQuery<?> pr, ResultSetExtractor<T> fields) throws DataAccessException {
		SQLBindings sqlBindings = pr.getSQL();
		logRequest(sqlBindings);
		return query(sqlBindings.getSQL(), fields, getBindingsObjArray(sqlBindings));
	}

	public List<Map<String, Object>> queryForList(SQLQuery<?> pr) throws DataAccessException {
		SQLBindings sqlBindings = pr.getSQL();
		logRequest(sqlBindings);
		return queryForList(sqlBindings.getSQL(), getBindingsObjArray(sqlBindings));
	}

	public <T> List<T> queryForList(SQLQuery<?> pr, Class<T> elementType) throws DataAccessException {
		SQLBindings sqlBindings = pr.getSQL();
		logRequest(sqlBindings);
		return queryForList(sqlBindings.getSQL(), elementType, getBindingsObjArray(sqlBindings));
	}

	public int update(AbstractSQLClause<?> pr) throws DataAccessException {
		// Only the first SQL entry is used
		SQLBindings sqlBindings = pr.getSQL().get(0);
		return update(sqlBindings.getSQL(), getBindingsObjArray(sqlBindings));
	}

	/**
	 * Each entry of a batched clause becomes one argument array, all run against the SQL text of
	 * the first entry, so every entry must produce the same statement; a clause with three batched
	 * rows returns three update counts.
	 */
	public int[] batchUpdate(AbstractSQLClause<?> pr) throws DataAccessException {
		List<SQLBindings> listSqlBindings = pr.getSQL();
		String sql = listSqlBindings.get(0).getSQL();
		List<Object[]> args = listSqlBindings.stream().map(this::getBindingsObjArray).collect(Collectors.toList());
		return batchUpdate(sql, args);
	}

	/**
	 * Runs the SQL text of the first entry as a plain statement, with no argument array.
	 */
	public void execute(AbstractSQLClause<?> pr) {
		List<SQLBindings> listSqlBindings = pr.getSQL();
		String sql = listSqlBindings.get(0).getSQL();
		execute(sql);
	}

	/**
	 * getNullFriendlyBindings represents a null binding with a Null marker object; mapping each
	 * marker back to Java null lets JdbcTemplate bind SQL NULL in that position, while every other
	 * value passes through unchanged and in order.
	 */
	private Object[] getBindingsObjArray(SQLBindings sqlBindings) {
		return sqlBindings.getNullFriendlyBindings().stream().map(obj -> {
			if (obj instanceof Null) {
				return null;
			} else {
				return obj;
			}
		}).toArray();
	}

	public <T> Stream<T> queryForStream(SQLQuery<?> sq, RowMapper<T> fields) {
		SQLBindings sqlBindings = sq.getSQL();
		logRequest(sqlBindings);
		return queryForStream(sqlBindings.getSQL(), fields, getBindingsObjArray(sqlBindings));
	}

	/**
	 * Logs only when the DSS_DEV environment variable is exactly "1" and trace is on for this
	 * logger. String arguments are wrapped in single quotes so the log reads like SQL: bindings
	 * ["abc", 5] print as ['abc', 5].
	 */
	private void logRequest(SQLBindings sqlBindings) {
		if ("1".equals(System.getenv("DSS_DEV")) && logger.isTraceEnabled()) {
			List<Object> args = Stream.of(getBindingsObjArray(sqlBindings)).map(obj -> {
				if (obj instanceof String) {
					return "'" + obj + "'";
				} else {
					return obj;
				}
			}).collect(Collectors.toList());
			logger.traceV("Query:%n%s;%n--Args: %s", sqlBindings.getSQL(), args);
		}
	}

	private static final DKULogger logger = DKULogger.getLogger("gh.storage.sql");

}
