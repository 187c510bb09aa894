/*
 * Schema migration contract. It reads the stored schema version (annotated nullable), sets a new
 * version, runs one migration file, exposes the JdbcTemplate and runs an analyze step.
 */
package com.daltetra.gh.core.storage.admin;

import com.daltetra.gh.core.models.admin.MigrationFile;

import java.io.IOException;

import javax.annotation.Nullable;

import org.springframework.jdbc.core.JdbcTemplate;

public interface IDBMigrationDAO {
    @Nullable
    Long getSchemaVersion_newTransaction() throws IOException;

    void setSchemaVersion(long newVersion) throws IOException;

    void runMigration(MigrationFile migrationFile) throws IOException;

    JdbcTemplate getJdbcTemplate();
    void executeAnalyze() throws IOException;
}
