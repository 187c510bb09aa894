/*
 * Spring configuration that builds the PostgreSQL connection pool from application properties and
 * exposes it through a transaction manager, a QueryDSL query factory and a QueryDSL-aware
 * JdbcTemplate. The transaction manager and the template are both given the one pooled DataSource,
 * so statements run through the template join transactions opened by the manager. Each new pooled
 * connection is set to read-committed isolation and a UTC session time zone. The static helper at
 * the end can later resize or retime the running pool from stored settings.
 */
package com.daltetra.gh.core.storage.sql;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.querydsl.sql.PostgreSQLTemplates;
import com.querydsl.sql.SQLQueryFactory;
import com.querydsl.sql.SQLTemplates;
import com.zaxxer.hikari.HikariConfigMXBean;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
public class DatabaseConfiguration {

    @Autowired
    private PasswordEncryptionService cryptoService;

    @Bean
    public HikariDataSource registerDataSource() {
        String jdbcUrl = DKUApp.getMandatoryProperty("psql.jdbc.url");
        String jdbcUser = DKUApp.getProperty("psql.jdbc.user", "");
        String jdbcPassword = DKUApp.getProperty("psql.jdbc.password", "");
        jdbcPassword = cryptoService.decryptIfEncrypted(jdbcPassword);

        HikariDataSource ds = new HikariDataSource();

        ds.setJdbcUrl(jdbcUrl);
        // A blank user leaves both username and password unset, so a configured password is
        // ignored unless a user is given as well.
        if (StringUtils.isNotBlank(jdbcUser)) {
            ds.setUsername(jdbcUser);
            ds.setPassword(jdbcPassword);
        }
        configureHikariDataSource(ds);
        return ds;
    }

    @Bean
    @Autowired
    public PlatformTransactionManager getTransactionManager(DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    @Bean
    public com.querydsl.sql.Configuration querydslConfiguration() {
        SQLTemplates templates = PostgreSQLTemplates.builder().build();
        com.querydsl.sql.Configuration configuration = new com.querydsl.sql.Configuration(templates);
        return configuration;
    }

    @Bean
    public SQLQueryFactory queryFactory() {
        // Calling @Bean methods directly inside a @Configuration class goes through Spring's
        // proxy, so this reuses the singleton pool and configuration rather than building a second
        // pool.
        return new SQLQueryFactory(querydslConfiguration(), registerDataSource());
    }
    
    @Bean
    public QueryDslJdbcTemplate jdbcTemplate(DataSource dataSource) {
        return new QueryDslJdbcTemplate(dataSource);
    }

    public static void configureHikariDataSource(HikariDataSource ds) {
        ds.setTransactionIsolation("TRANSACTION_READ_COMMITTED");
        // Runs on each new physical connection, so timestamps read or written without an explicit
        // zone are interpreted in UTC whatever the server default is.
        ds.setConnectionInitSql("SET SESSION TIME ZONE 'UTC';");
    }

    /**
     * Applies the pool settings of the general settings to a running pool; null values and
     * non-Hikari data sources are left as they are.
     */
    public static void loadDataSourceProperties(DataSource dataSource, GeneralSettingsDAO.DatasourceConnectionSettings settings) {
        if (settings == null || !(dataSource instanceof HikariDataSource)) {
            return;
        }
        // Goes through the config MXBean because it accepts these changes on a pool that is
        // already running.
        HikariConfigMXBean pool = ((HikariDataSource) dataSource).getHikariConfigMXBean();
        if (settings.maximumPoolSize != null) pool.setMaximumPoolSize(settings.maximumPoolSize);
        if (settings.minimumIdle != null) pool.setMinimumIdle(settings.minimumIdle);
        if (settings.connectionTimeout != null) pool.setConnectionTimeout(settings.connectionTimeout);
        if (settings.idleTimeout != null) pool.setIdleTimeout(settings.idleTimeout);
        if (settings.maxLifetime != null) pool.setMaxLifetime(settings.maxLifetime);
    }
}
