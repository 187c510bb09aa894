/*
 * Upserts the default version of the project system blueprint from a JSON file in the provided
 * objects folder. The folder is required. A timestamp and an action id are created first and
 * passed to the upsert, so the written version is tied to them.
 */
package com.daltetra.gh.core.services.admin.migrations;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV12200AndV13099;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Migration details:
 * - Upserts the default version bv.system.default of the blueprint bp.system.daltetra_project
 */
public class MigrationV12500 extends Migration {
    @Override
    public void updateProvidedSystemObjects(IDBMigrationDAO dbMigrationDAO, @Nullable File providedObjectsFolder) throws IOException {
        // A null folder fails fast with a ValidationException, before createMigrationAction is
        // reached, so no action is created for a run that cannot read its file.
        if (providedObjectsFolder == null) {
            throw new ValidationException("Migration " + this.getClass().getSimpleName() + " is expecting a provided object folder");
        }
        final long migrationTS = getMigrationTimestamp();
        final JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();
        // One action id per call. The file read below is
        // providedObjectsFolder/daltetra_project/blueprint_version_default.json.
        final Long actionId = MigrationEntitiesUtilsBetweenV12200AndV13099.createMigrationAction(jdbcTemplate, migrationTS);

        // Create Blueprint Version 'bv.system.default' for the blueprint 'bp.system.daltetra_project'
        MigrationEntitiesUtilsBetweenV12200AndV13099.upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "daltetra_project", "blueprint_version_default.json"), "bp.system.daltetra_project", "bv.system.default", actionId, migrationTS);
    }
}
