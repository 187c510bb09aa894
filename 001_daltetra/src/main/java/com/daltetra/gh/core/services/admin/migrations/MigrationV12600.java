/*
 * Upserts the default versions of two system blueprints, project and bundle, each read from its
 * own subfolder of the provided objects folder. The folder is required. One timestamp and one
 * action id are created first and shared by both upserts, so both writes belong to the same
 * migration action.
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
 * - Upserts the default versions of the blueprints bp.system.daltetra_project and bp.system.daltetra_bundle
 */
public class MigrationV12600 extends Migration {
    @Override
    public void updateProvidedSystemObjects(IDBMigrationDAO dbMigrationDAO, @Nullable File providedObjectsFolder) throws IOException {
        // Rejecting a null folder here means neither upsert runs and no action is created when the
        // files cannot be located.
        if (providedObjectsFolder == null) {
            throw new ValidationException("Migration " + this.getClass().getSimpleName() + " is expecting a provided object folder");
        }
        final long migrationTS = getMigrationTimestamp();
        final JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();
        // This single id goes to both upserts below. They run in order, project first, then
        // bundle. If the first throws an IOException, the second is never attempted. The files
        // read are daltetra_project/blueprint_version_default.json and
        // daltetra_bundle/blueprint_version_default.json under the folder.
        final Long actionId = MigrationEntitiesUtilsBetweenV12200AndV13099.createMigrationAction(jdbcTemplate, migrationTS);

        // Create Blueprint Version 'bv.system.default' for the blueprint 'bp.system.daltetra_project'
        MigrationEntitiesUtilsBetweenV12200AndV13099.upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "daltetra_project", "blueprint_version_default.json"), "bp.system.daltetra_project", "bv.system.default", actionId, migrationTS);

        // Create Blueprint Version 'bv.system.default' for the blueprint 'bp.system.daltetra_bundle'
        MigrationEntitiesUtilsBetweenV12200AndV13099.upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "daltetra_bundle", "blueprint_version_default.json"), "bp.system.daltetra_bundle", "bv.system.default", actionId, migrationTS);
    }
}
