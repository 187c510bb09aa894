package com.daltetra.gh.core.services.admin.migrations;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.gh.core.models.admin.MigrationFile;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV13100AndV13299;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationJsonUtils;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Migration details:
 * - Remove feasibility, risk and value in project
 * - Grant the 'read' permission wherever the 'create' permission is granted
 * - Upsert the default versions of the system blueprints
 */
public class MigrationV13100 extends Migration {

    /**
     * Each entry names both the subfolder under the provided objects folder and the "bp.system."
     * blueprint id suffix.
     */
    private final static String[] BPV_BLUEPRINT_IDS = new String[] {
            "api_deployer_deployment",
            "api_deployer_infrastructure",
            "business_initiative",
            "daltetra_bundle",
            "daltetra_dataset",
            "daltetra_project",
            "daltetra_saved_model",
            "daltetra_saved_model_version",
            "govern_bundle",
            "govern_dataset",
            "govern_model",
            "govern_model_version",
            "govern_project",
            "group",
            "project_deployer_deployment",
            "project_deployer_infrastructure",
            "user"
    };

    /**
     * List of all deleted fields inside a project.
     */
    private final static String[] DELETED_FIELD_IDS = new String[] { "feasibility", "risk", "value" };

    /**
     * The action ID of the migration.
     * This value is lazily set once.
     */
    private Long actionId;

    /**
     * Artifact fields are removed before the SQL files run.
     */
    @Override
    protected void preRunSQLFiles(IDBMigrationDAO dbMigrationDAO, List<MigrationFile> migrationFiles) throws IOException {
        migrateAllArtifacts(dbMigrationDAO);
    }

    /**
     * Permission objects are migrated only after the SQL files have run.
     */
    @Override
    protected void postRunSQLFiles(IDBMigrationDAO dbMigrationDAO, List<MigrationFile> migrationFiles) throws IOException {
        migrateAllBlueprintPermissions(dbMigrationDAO);
    }

    /**
     * @return the migration action id.
     */
    private Long getMigrationActionId(final IDBMigrationDAO dbMigrationDAO, final long migrationTS) throws IOException {
        // Lazily created so that preRunSQLFiles and updateProvidedSystemObjects share one
        // migration action; the first caller's timestamp is the one recorded.
        if (actionId == null) {
            // Create the migration action
            actionId = MigrationEntitiesUtilsBetweenV13100AndV13299
                    .createMigrationAction(dbMigrationDAO.getJdbcTemplate(), migrationTS);
        }
        return actionId;
    }

    /**
     * Migrates the existing artifacts from the project blueprint 'bp.system.govern_project'.
     * <ul>
     *     <li>Removes the deleted fields {@link #DELETED_FIELD_IDS} ({@code feasibility}, {@code risk} and {@code value})
     *     from the artifact version {@code bv.system.default}</li>
     * </ul>
     */
    private void migrateAllArtifacts(final IDBMigrationDAO dbMigrationDAO) throws IOException {
        // The same timestamp is passed to both artifact fixes below.
        final long migrationTS = getMigrationTimestamp();

        // Builds a filter so only artifacts holding at least one deleted field are touched, e.g.
        // "artifact_json #> '{fields,feasibility}' IS NOT NULL OR ... risk ... OR ... value ...".
        final String fieldClause = Arrays.stream(DELETED_FIELD_IDS)
                .map(fieldId -> "artifact_json #> '{fields," + fieldId + "}' IS NOT NULL")
                .collect(Collectors.joining(" OR "));

        // Migrate all project artifacts
        MigrationEntitiesUtilsBetweenV13100AndV13299
                .fixArtifacts(dbMigrationDAO,
                        "artifact_blueprint_id = 'bp.system.govern_project' AND artifact_version_id = 'bv.system.default' AND ("
                                + fieldClause + ")",
                        this::migrateArtifact, getMigrationActionId(dbMigrationDAO, migrationTS), migrationTS);

        // Delete the references of the 'signoff_approvers' field
        MigrationEntitiesUtilsBetweenV13100AndV13299.fixArtifactsDeleteReferences(dbMigrationDAO,
                "bp.system.govern_project", "bv.system.default", "signoff_approvers",
                getMigrationActionId(dbMigrationDAO, migrationTS), migrationTS);
    }

    /**
     * Removes all deleted field ids in the given {@code artifact}.
     * @param artifact the project artifact to migrate.
     */
    protected JsonObject migrateArtifact(JsonObject artifact) {
        // Assumes a "fields" object exists; the SQL filter above only selects artifacts that have
        // one of these paths under fields.
        final JsonObject fields = artifact.getAsJsonObject("fields");
        for (String fieldId : DELETED_FIELD_IDS) {
            if (fields.has(fieldId)) {
                fields.remove(fieldId);
            }
        }
        return artifact;
    }

    /**
     * No null check on the folder here, unlike earlier migrations; the action id is reused if
     * artifact migration already created it.
     */
    @Override
    protected void updateProvidedSystemObjects(IDBMigrationDAO dbMigrationDAO, @Nullable File providedObjectsFolder) throws IOException {
        final JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();
        final long migrationTS = getMigrationTimestamp();

        for (final String bpvBluePrintId : BPV_BLUEPRINT_IDS) {
            MigrationEntitiesUtilsBetweenV13100AndV13299.upsertBlueprintVersion(
                    jdbcTemplate,
                    DKUFileUtils.build(providedObjectsFolder, bpvBluePrintId, "blueprint_version_default.json"),
                    "bp.system." + bpvBluePrintId, "bv.system.default", getMigrationActionId(dbMigrationDAO, migrationTS), migrationTS);
        }
    }

    /**
     * Migrates all blueprint permissions and default blueprint permissions.
     * For each migrated objects any permission can grant the create permission which is automatically granting by default the 'read' permission.
     */
    private void migrateAllBlueprintPermissions(final IDBMigrationDAO dbMigrationDAO) throws IOException {
        // Live blueprint permissions rows, keyed by the blueprintId read from each JSON.
        MigrationEntitiesUtilsBetweenV13100AndV13299.migrateObjectsStructure(
                dbMigrationDAO.getJdbcTemplate(),
                "blueprint_permissions",
                "blueprint_permissions_blueprint_id=?",
                "blueprint_permissions_json",
                null,
                bpp -> Arrays.asList(MigrationJsonUtils.getStringSubpath(bpp, "blueprintId").orElse(null)),
                MigrationV13100::migrateBlueprintPermissions
        );
        // History rows are rewritten too, so past versions also grant read where create was
        // granted.
        MigrationEntitiesUtilsBetweenV13100AndV13299.migrateObjectsStructureHistory(
                dbMigrationDAO.getJdbcTemplate(),
                "blueprint_permissions_history",
                "blueprint_permissions_json",
                null,
                MigrationV13100::migrateBlueprintPermissions
        );
        // Only the configuration row 'default-blueprint-permissions' is selected, and it is always
        // keyed by that fixed id.
        MigrationEntitiesUtilsBetweenV13100AndV13299.migrateObjectsStructure(
                dbMigrationDAO.getJdbcTemplate(),
                "govern_configuration",
                "configuration_item_id=?",
                "configuration_item_json",
                "configuration_item_id='default-blueprint-permissions'",
                bpp -> List.of("default-blueprint-permissions"),
                MigrationV13100::migrateDefaultBlueprintPermissions
        );
        MigrationEntitiesUtilsBetweenV13100AndV13299.migrateObjectsStructureHistory(
                dbMigrationDAO.getJdbcTemplate(),
                "govern_configuration_history",
                "configuration_item_json",
                "configuration_item_id='default-blueprint-permissions'",
                MigrationV13100::migrateDefaultBlueprintPermissions
        );
    }

    /**
     * Migrates the {@code defaultBlueprintPermissions}.
     * @param dbpp a {@link DefaultBlueprintPermissions} inside a {@link JsonObject}.
     * @return the migrated {@link DefaultBlueprintPermissions}.
     */
    protected static JsonObject migrateDefaultBlueprintPermissions(final JsonObject dbpp) {
        // The nested defaultBlueprintPermissions object has the same shape as blueprint
        // permissions and is changed in place.
        MigrationJsonUtils.getObjectSubpath(dbpp, "defaultBlueprintPermissions").ifPresent(MigrationV13100::migrateBlueprintPermissions);
        return dbpp;
    }

    /**
     * Migrates the {@link BlueprintPermissions}.
     * @param bpp a {@link BlueprintPermissions} inside a {@link JsonObject}.
     * @return the migrated {@link BlueprintPermissions}.
     */
    protected static JsonObject migrateBlueprintPermissions(final JsonObject bpp) {
        // Migrates the everyonePermissions
        MigrationJsonUtils.getObjectSubpath(bpp, "everyonePermissions").ifPresent(MigrationV13100::migratePermissionItem);

        // Migrates all permissions by roles
        MigrationJsonUtils.getObjectSubpath(bpp, "rolePermissions").ifPresent(rps -> {
            // Every role entry is migrated; keys whose value is not an object are skipped.
            for (String key : rps.keySet()) {
                MigrationJsonUtils.getObjectSubpath(rps, key).ifPresent(MigrationV13100::migratePermissionItem);
            }
        });

        return bpp;
    }

    /**
     * Migrates the {@link PermissionItem}.
     * If it has the permission 'create', it grants by default the permission 'read'.
     * @param permissionItem to migrate
     */
    private static void migratePermissionItem(final JsonObject permissionItem) {
        // Items without artifactPermissionsItem are left untouched.
        final JsonObject artifactPermissionsItem = MigrationJsonUtils.getObjectSubpath(permissionItem, "artifactPermissionsItem").orElse(null);
        if (artifactPermissionsItem != null) {
            // A missing create flag counts as false, so read is only added where create is
            // explicitly true; an existing read is overwritten with true.
            final boolean create = MigrationJsonUtils.getUnboxedBooleanSubpath(artifactPermissionsItem, false, "create");
            if (create) {
                artifactPermissionsItem.addProperty("read", true);
            }
        }
    }
}
