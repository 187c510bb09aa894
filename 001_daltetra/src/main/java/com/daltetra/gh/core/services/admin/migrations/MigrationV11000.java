/*
 * Refreshes two default blueprint versions and the govern_bundle signoff configuration from
 * provided JSON files, stamping all of them with one timestamp. preRunSQLFiles records the current
 * epoch milliseconds in migrationTS and stores the same value in a temporary table.
 * updateProvidedSystemObjects then creates a migration action for that timestamp and passes the
 * action id and the timestamp to each upsert. Because migrationTS is instance state,
 * preRunSQLFiles must run on the same object first; otherwise the field keeps its default of 0.
 */
package com.daltetra.gh.core.services.admin.migrations;

import static com.daltetra.dip.utils.DKUFileUtils.build;
import static com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV11000AndV12199.createMigrationAction;
import static com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV11000AndV12199.upsertBlueprintVersion;
import static com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV11000AndV12199.upsertBlueprintVersionSignoffConfigurations;

import com.daltetra.gh.core.models.admin.MigrationFile;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.List;

import javax.annotation.Nullable;

import org.springframework.jdbc.core.JdbcTemplate;

public class MigrationV11000 extends Migration {
    /**
     * Set only in preRunSQLFiles and read in updateProvidedSystemObjects.
     */
    long migrationTS;

    @Override
    protected void preRunSQLFiles(IDBMigrationDAO dbMigrationDAO, List<MigrationFile> migrationFiles) throws IOException {
        migrationTS = Instant.now().toEpochMilli();
        JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();

        // With ON COMMIT DROP, the table lasts only until the current transaction commits. The
        // ?::BIGINT cast binds migrationTS as a bigint into its single row.
        jdbcTemplate.update("CREATE TEMPORARY TABLE tmp_mig_time (mig_time BIGINT) ON COMMIT DROP;\n" +
                "INSERT INTO tmp_mig_time(mig_time) VALUES (?::BIGINT);\n",
                migrationTS);
    }

    @Override
    public void updateProvidedSystemObjects(IDBMigrationDAO dbMigrationDAO, @Nullable File providedObjectsFolder) throws IOException {
        if (providedObjectsFolder == null) {
            throw new ValidationException("Migration " + this.getClass().getSimpleName() + " is expecting a provided object folder");
        }
        JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();
        // A single action id, created with the same migrationTS, is shared by all three upserts
        // below.
        Long actionId = createMigrationAction(jdbcTemplate, migrationTS);

        // daltetra project
        upsertBlueprintVersion(jdbcTemplate,
                build(providedObjectsFolder, "daltetra_project","blueprint_version_default.json"),
                "bp.system.daltetra_project",
                "bv.system.default",
                actionId,
                migrationTS
        );

        // govern project
        upsertBlueprintVersion(jdbcTemplate,
                build(providedObjectsFolder, "govern_project","blueprint_version_default.json"),
                "bp.system.govern_project",
                "bv.system.default",
                actionId,
                migrationTS
        );


        // govern bundle
        upsertBlueprintVersionSignoffConfigurations(jdbcTemplate,
                build(providedObjectsFolder, "govern_bundle", "blueprint_version_default_signoff.json"),
                "bp.system.govern_bundle",
                "bv.system.default",
                actionId,
                migrationTS
        );
    }

    @Override
    public boolean shouldPerformDbOptimizationAfterMigration() {
        // Returning false skips the post-migration DB optimization.
        return false;
    }
}
