package com.daltetra.gh.core.services.admin.migrations;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV12200AndV13099;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationJsonUtils;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.annotation.Nullable;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Migration details:
 * - remove the {@code displayAddNewButton} attribute from {@code RefViewComponents} inside {@code blueprint_version_json} 'uiDefinition'.
 * - upsert the default versions of the system blueprints
 */
public class MigrationV13000 extends Migration {
    /**
     * Each entry is both the subfolder name under the provided objects folder and the suffix of
     * the blueprint id, e.g. "user" reads user/blueprint_version_default.json into
     * "bp.system.user".
     */
    private final static String[] BPV_BLUEPRINT_IDS = new String[] {
        "user",
        "group",
        "api_deployer_deployment",
        "api_deployer_infrastructure",
        "business_initiative",
        "daltetra_bundle",
        "daltetra_dataset",
        "daltetra_project",
        "daltetra_saved_model",
        "daltetra_saved_model_version",
        "project_deployer_deployment",
        "project_deployer_infrastructure",
        "govern_bundle",
        "govern_dataset",
        "govern_model",
        "govern_model_version",
        "govern_project"
    };

    /**
     * The folder check comes first, so a missing folder leaves both the cleanup and the upserts
     * undone.
     */
    @Override
    protected void updateProvidedSystemObjects(IDBMigrationDAO dbMigrationDAO, @Nullable File providedObjectsFolder) throws IOException {
        if (providedObjectsFolder == null) {
            throw new ValidationException("Migration " + this.getClass().getSimpleName() + " is expecting a provided object folder");
        }

        // Runs before the upserts, so it cleans the stored versions and history as they were, and
        // the freshly upserted defaults are not passed through it.
        cleanDisplayAddNewButtonFromReferenceView(dbMigrationDAO);

        final long migrationTS = getMigrationTimestamp();
        final JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();
        final Long actionId = MigrationEntitiesUtilsBetweenV12200AndV13099.createMigrationAction(jdbcTemplate, migrationTS);

        // Every listed blueprint gets its default version upserted with the same action id and
        // timestamp.
        for (final String bpvBluePrintId : BPV_BLUEPRINT_IDS) {
            MigrationEntitiesUtilsBetweenV12200AndV13099.upsertBlueprintVersion(
                jdbcTemplate,
                DKUFileUtils.build(providedObjectsFolder, bpvBluePrintId, "blueprint_version_default.json"),
                "bp.system." + bpvBluePrintId, "bv.system.default", actionId, migrationTS);
        }
    }

    /**
     * cleanDisplayAddNewButtonFromReferenceView:
     * Remove the displayAddNewButton from reference view components.
     */
    private void cleanDisplayAddNewButtonFromReferenceView(final IDBMigrationDAO dbMigrationDAO) throws IOException {
        // Migrate the blueprint version table
        MigrationEntitiesUtilsBetweenV12200AndV13099.migrateObjects(
            dbMigrationDAO.getJdbcTemplate(),
            "blueprint_versions",
            "blueprint_version_blueprint_id=? AND blueprint_version_version_id=?",
            "blueprint_version_json",
            bpv -> Arrays.asList(
                MigrationJsonUtils.getStringSubpath(bpv, "id", "blueprintId").orElse(null),
                MigrationJsonUtils.getStringSubpath(bpv, "id", "versionId").orElse(null)
            ),
            MigrationV13000::removeDisplayAddNewButtonFromBPV
        );

        // Migrate the blueprint versions history table
        MigrationEntitiesUtilsBetweenV12200AndV13099.migrateObjectsHistory(
            dbMigrationDAO.getJdbcTemplate(),
            "blueprint_versions_history",
            "blueprint_version_json",
            MigrationV13000::removeDisplayAddNewButtonFromBPV
        );
    }

    /**
     * Removes the display add new button from reference view components inside the blueprint version.
     * @param bpv an instance of {@link BlueprintVersion} as a JsonObject.
     * @return the migrated instance of {@link BlueprintVersion} as a JsonObject.
     */
    public static JsonObject removeDisplayAddNewButtonFromBPV(JsonObject bpv) {
        // Get the views of the UI definition
        final JsonObject views = MigrationJsonUtils.getObjectSubpath(bpv, "uiDefinition", "views").orElse(null);

        // Abort if there are no views
        if (views == null) {
            // Versions without uiDefinition.views are returned unchanged.
            return bpv;
        }

        // Collect the ref view components of the views
        MigrationEntitiesUtilsBetweenV12200AndV13099.collectRefViewComponentsFromViews(views)
            // Remove attribute displayAddNewButton
            .forEach(refViewComponent -> {
                // Mutates the component in place; since the collected components belong to bpv,
                // the returned bpv carries the removal.
                refViewComponent.remove("displayAddNewButton");
            });
        return bpv;
    }

}
