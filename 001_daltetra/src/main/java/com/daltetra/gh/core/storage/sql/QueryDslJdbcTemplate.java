/*
 * Extends Spring's JdbcTemplate so QueryDSL query and DML objects can be passed in directly. Each
 * overload renders the object to SQL text plus bindings, converts the bindings into a plain
 * argument array, and hands both to the inherited string-based method of the same kind. Select
 * queries give a single rendering, while DML clauses give one rendering per batch entry. The fetch
 * size set at construction applies to every query the template runs.
 */
package com.daltetra.gh.core.storage.sql;

import com.daltetra.dip.DKUApp;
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

public class QueryDslJdbcTemplate extends JdbcTemplate {

    public QueryDslJdbcTemplate(DataSource dataSource) {
        super(dataSource);
        // Rows are requested from the driver in chunks of this size, five unless the parameter is
        // set, which bounds memory when results are consumed through queryForStream.
        setFetchSize(DKUApp.getParams().getIntParam("dku.govern.jdbc.stream-fetch-size", 5));
    }

    public <T> T queryForObject(SQLQuery<?> sqlQuery, Class<T> requiredType) throws DataAccessException {
        SQLBindings sqlBindings = sqlQuery.getSQL();
        return queryForObject(sqlBindings.getSQL(), requiredType, getBindingsObjArray(sqlBindings));
    }

    public <T> T queryForObject(SQLQuery<?> sqlQuery, RowMapper<T> rowMapper) {
        SQLBindings sqlBindings = sqlQuery.getSQL();
        return queryForObject(sqlBindings.getSQL(), rowMapper, getBindingsObjArray(sqlBindings));
    }

    public <T> T queryForObject(AbstractSQLClause<?> sqlQuery, RowMapper<T> rowMapper) throws DataAccessException {
        // Only the first rendering is used, so for a clause holding several batch entries the
        // later ones are not run here; batchUpdate runs all of them.
        SQLBindings sqlBindings = sqlQuery.getSQL().get(0);
        return queryForObject(sqlBindings.getSQL(), rowMapper, getBindingsObjArray(sqlBindings));
    }

    public <T> List<T> query(SQLQuery<?> sqlQuery, RowMapper<T> rowMapper) throws DataAccessException {
        SQLBindings sqlBindings = sqlQuery.getSQL();
        return query(sqlBindings.getSQL(), new RowMapperResultSetExtractor<T>(rowMapper), getBindingsObjArray(sqlBindings));
    }

    public <T> T query(SQLQuery<?> sqlQuery, ResultSetExtractor<T> resultSetExtractor) throws DataAccessException {
        SQLBindings sqlBindings = sqlQuery.getSQL();
        return query(sqlBindings.getSQL(), resultSetExtractor, getBindingsObjArray(sqlBindings));
    }

    public List<Map<String, Object>> queryForList(SQLQuery<?> sqlQuery) throws DataAccessException {
        SQLBindings sqlBindings = sqlQuery.getSQL();
        return queryForList(sqlBindings.getSQL(), getBindingsObjArray(sqlBindings));
    }

    public int update(AbstractSQLClause<?> sqlQuery) throws DataAccessException {
        SQLBindings sqlBindings = sqlQuery.getSQL().get(0);
        return update(sqlBindings.getSQL(), getBindingsObjArray(sqlBindings));
    }

    public int[] batchUpdate(AbstractSQLClause<?> sqlQuery) throws DataAccessException {
        List<SQLBindings> listSqlBindings = sqlQuery.getSQL();
        String sql = listSqlBindings.get(0).getSQL();
        // Every entry reuses the first entry's SQL and contributes one argument row; for example
        // three batched inserts give three rows and an array of three update counts.
        List<Object[]> batchArgs = listSqlBindings.stream().map(this::getBindingsObjArray).collect(Collectors.toList());
        return batchUpdate(sql, batchArgs);
    }

    public void execute(AbstractSQLClause<?> sqlQuery) {
        List<SQLBindings> listSqlBindings = sqlQuery.getSQL();
        String sql = listSqlBindings.get(0).getSQL();
        // The rendered text is run as a static statement and the bindings are not passed on.
        execute(sql);
    }

    private Object[] getBindingsObjArray(SQLBindings sqlBindings) {
        return sqlBindings.getNullFriendlyBindings().stream().map(obj -> {
            // Null-friendly bindings carry a QueryDSL Null marker where a value was null; turning
            // it back into a Java null lets JdbcTemplate bind it as SQL NULL.
            if (obj instanceof Null) {
                return null;
            }
            return obj;
        }).toArray();
    }

    public <T> Stream<T> queryForStream(SQLQuery<?> sqlQuery, RowMapper<T> rowMapper) {
        SQLBindings sqlBindings = sqlQuery.getSQL();
        // The returned stream keeps its connection and result set open until it is closed, so
        // callers need to close it, for example with try-with-resources.
        return queryForStream(sqlBindings.getSQL(), rowMapper, getBindingsObjArray(sqlBindings));
    }
}
