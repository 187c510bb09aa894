/*
 * Upserts the default version of the system project blueprint from a JSON file under the
 * provided-objects folder, stamping the write with the migration timestamp and a migration action
 * id. The action id is created on first use and kept in a field, so later calls on the same
 * instance reuse that one action.
 */
package com.daltetra.gh.core.services.admin.migrations;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV13300AndBeyond;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

import org.springframework.jdbc.core.JdbcTemplate;

public class MigrationV14400 extends Migration {
    /**
     * Cached migration action id. It stays null until getMigrationActionId first creates it.
     */
    private Long actionId;

    @Override
    protected void updateProvidedSystemObjects(IDBMigrationDAO dbMigrationDAO, @Nullable File providedObjectsFolder) throws IOException {
        JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();
        long migrationTS = getMigrationTimestamp();
        // This local shadows the field. The returned Long is unboxed here.
        long actionId = getMigrationActionId(dbMigrationDAO, migrationTS);
        MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "daltetra_project", "blueprint_version_default.json"), "bp.system.daltetra_project", "bv.system.default", actionId, migrationTS);
    }

    private Long getMigrationActionId(IDBMigrationDAO dbMigrationDAO, long migrationTS) throws IOException {
        // Only the first call creates an action row; later calls return the cached id.
        if (actionId == null) {
            actionId = MigrationEntitiesUtilsBetweenV13300AndBeyond.createMigrationAction(dbMigrationDAO.getJdbcTemplate(), migrationTS);
        }
        return actionId;
    }
}
