/*
 * Base for SQL DAOs: Spring injects the QueryDSL query factory, the DataSource and the QueryDSL
 * JDBC template, and LOG_MSG is the shared database-error text.
 */
package com.daltetra.gh.core.storage.sql;

import com.querydsl.sql.SQLQueryFactory;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractPostgreSQLClient {
	protected static final String LOG_MSG = "Cannot reach Daltetra Govern database";
	
	@Autowired
	protected SQLQueryFactory sqlQueryFactory;
	
	@Autowired
	protected DataSource dataSource;
	
	@Autowired
	protected QueryDslJdbcTemplate querydslJdbcTemplate;
}
