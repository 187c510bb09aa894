package com.daltetra.gh.core.services.admin.migrations;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV13100AndV13299;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Migration details:
 * - Upsert the default version of the api_deployer_deployment blueprint
 */
public class MigrationV13200 extends Migration {
    /**
     * Blueprints to migrate/fix
     */
    private final static String[] BPV_BLUEPRINT_IDS = new String[] {
            "api_deployer_deployment"
    };

    /**
     * The action ID of the migration.
     * This value is lazily set once.
     */
    private Long actionId;

    /**
     * Nothing is upserted when no provided objects folder is given; the action id is created on the first upsert and
     * reused.
     */
    @Override
    protected void updateProvidedSystemObjects(IDBMigrationDAO dbMigrationDAO, @Nullable File providedObjectsFolder) throws IOException {
        if (providedObjectsFolder == null) {
            return;
        }
        final JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();
        final long migrationTS = getMigrationTimestamp();

        // Only the api_deployer_deployment default version is upserted, read from
        // api_deployer_deployment/blueprint_version_default.json.
        for (final String bpvBluePrintId : BPV_BLUEPRINT_IDS) {
            MigrationEntitiesUtilsBetweenV13100AndV13299.upsertBlueprintVersion(
                    jdbcTemplate,
                    DKUFileUtils.build(providedObjectsFolder, bpvBluePrintId, "blueprint_version_default.json"),
                    "bp.system." + bpvBluePrintId, "bv.system.default", getMigrationActionId(dbMigrationDAO, migrationTS), migrationTS);
        }
    }

    /**
     * @return the migration action id.
     */
    private Long getMigrationActionId(final IDBMigrationDAO dbMigrationDAO, final long migrationTS) throws IOException {
        // Created once per migration instance so every upsert shares one action; the timestamp
        // from the first call is the one used.
        if (actionId == null) {
            // Create the migration action
            actionId = MigrationEntitiesUtilsBetweenV13100AndV13299
                    .createMigrationAction(dbMigrationDAO.getJdbcTemplate(), migrationTS);
        }
        return actionId;
    }
}
