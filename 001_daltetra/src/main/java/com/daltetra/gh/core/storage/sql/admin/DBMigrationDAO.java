/*
 * Data access for schema migrations: reads the current schema version, appends new version rows,
 * executes migration SQL files and refreshes planner statistics. The version table also serves as
 * a history, since each recorded version is a new row and reading takes the highest one. Each of
 * the four database operations rethrows Spring's DataAccessException as an IOException with the
 * same connection message, while other exceptions propagate unchanged.
 */
package com.daltetra.gh.core.storage.sql.admin;

import static com.daltetra.gh.core.storage.sql.model.QGovernSchemaVersion.governSchemaVersion;

import com.daltetra.gh.core.models.admin.MigrationFile;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLInsertClause;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class DBMigrationDAO extends AbstractPostgreSQLClient implements IDBMigrationDAO {
    public final static int BATCH_SIZE = 100;

    /** 
     * Checks with a plain SQL string that the schema version table exists
     * before reading the latest version from it; returns null if it doesn't exist.
     */
    @Override
    @GHReadonlyTransaction
    @Nullable
    public Long getSchemaVersion_newTransaction() throws IOException {
        try {
            // The existence check on information_schema, limited to the current schema, runs first
            // so that reading a database without the version table yields null instead of an SQL
            // error.
            List<Map<String, Object>> tableNames = querydslJdbcTemplate
                    .queryForList(
                            "SELECT table_name FROM information_schema.tables WHERE table_name = ? AND table_schema = (SELECT CURRENT_SCHEMA)",
                            new Object[] { governSchemaVersion.getTableName() });
            if (CollectionUtils.isEmpty(tableNames)) {
                return null;
            }

            // Sorting descending with a limit of one picks the highest version: rows 3, 4 and 7
            // give 7.
            SQLQuery<Long> query = sqlQueryFactory.select(governSchemaVersion.version).from(governSchemaVersion)
                    .orderBy(governSchemaVersion.version.desc()).limit(1);
            
            List<Long> versions = querydslJdbcTemplate.queryForStream(query, (rs, rowNum) -> 
                rs.getLong(ColumnMetadata.getName(governSchemaVersion.version))
            ).collect(Collectors.toList());
            
            // An existing but empty version table gives zero rows and ends here with a
            // RuntimeException, which is not turned into an IOException.
            if (CollectionUtils.isEmpty(versions) || versions.size() != 1) {
                throw new RuntimeException("Unexpected govern schema version in DB");
            }

            return versions.get(0);
        } catch (DataAccessException e) {
            throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
        }
    }

    @Override
    @GHWriteTransaction
    public void setSchemaVersion(long version) throws IOException {
        try {
            // Inserts rather than updates, so earlier versions stay and
            // getSchemaVersion_newTransaction keeps returning the maximum even if a lower number
            // is recorded later.
            SQLInsertClause query = sqlQueryFactory.insert(governSchemaVersion)
                .columns(governSchemaVersion.version)
                .values(version);
            querydslJdbcTemplate.update(query);
        } catch (DataAccessException e) {
            throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
        }
    }

    @Override
    @GHWriteTransaction
    public void runMigration(MigrationFile migrationFile) throws IOException {
        try {
            // Decodes the file with the platform default charset and sends its whole content as
            // one statement; a failure to read the file escapes as its own IOException before any
            // SQL runs.
            String sql = new String(Files.readAllBytes(migrationFile.file.toPath()));
            querydslJdbcTemplate.execute(sql);
        } catch (DataAccessException e) {
            throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
        }
    }

    @Override
    public JdbcTemplate getJdbcTemplate() {
        return querydslJdbcTemplate;
    }

    @Override
    @GHWriteTransaction
    public void executeAnalyze() throws IOException {
        try {
            // ANALYZE without a table name refreshes PostgreSQL planner statistics for every table
            // in the current database that the user may analyze.
            querydslJdbcTemplate.execute("ANALYZE");
        } catch (DataAccessException e) {
            throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
        }
    }
}
