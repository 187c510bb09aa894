/*
 * Upserts the default system blueprints, with their permissions, role assignments and default
 * versions, from JSON files under a provided folder. updateProvidedSystemObjects rejects a null
 * folder. For each of fourteen blueprints it takes files from a subfolder named after the
 * blueprint and passes them, with the id "bp.system.<name>", to the static upsert helpers. Every
 * call shares one JdbcTemplate taken from the migration DAO. The blueprint groups run first,
 * followed by the default permissions configuration and the roles, which are read from the
 * folder's top level. The class also opts out of the post-migration DB optimization.
 */
package com.daltetra.gh.core.services.admin.migrations;

import static com.daltetra.dip.utils.DKUFileUtils.build;
import static com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV0AndV10999.upsertBlueprint;
import static com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV0AndV10999.upsertBlueprintPermissions;
import static com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV0AndV10999.upsertBlueprintRoleAssignments;
import static com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV0AndV10999.upsertBlueprintVersion;
import static com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV0AndV10999.upsertBlueprintVersionSignoffConfigurations;
import static com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV0AndV10999.upsertDefaultBlueprintPermissionsGovernConfiguration;
import static com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV0AndV10999.upsertRoles;

import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

import org.springframework.jdbc.core.JdbcTemplate;

public class MigrationV10000 extends Migration {

    @Override
    public void updateProvidedSystemObjects(IDBMigrationDAO dbMigrationDAO, @Nullable File providedObjectsFolder) throws IOException {
        // A null folder fails before the JdbcTemplate is fetched, so no upsert runs and nothing is
        // written.
        if (providedObjectsFolder == null) {
            throw new ValidationException("Migration " + this.getClass().getSimpleName() + " is expecting a provided object folder");
        }
        // This one template carries every upsert below, so all of them go through the same DAO
        // connection setup.
        JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();

        // Every blueprint gets a default version with this same id; only the bpId passed alongside
        // it tells them apart.
        String defaultVersionId = "bv.system.default";

        // create default blueprints:

        // > business_initiative
        String bpId = "bp.system.business_initiative";
        // bpId is reassigned at the top of each group and then reused by that group's calls. A
        // group added without its own reassignment would write its files under the previous
        // blueprint's id. Within each group the blueprint itself is upserted before the entries
        // keyed by its bpId. For example, for govern_model the files are
        // <folder>/govern_model/blueprint.json, then blueprint_permissions.json,
        // blueprint_role_assignments.json and blueprint_version_default.json.
        upsertBlueprint(jdbcTemplate, build(providedObjectsFolder, "business_initiative", "blueprint.json"), bpId);
        upsertBlueprintPermissions(jdbcTemplate, build(providedObjectsFolder, "business_initiative", "blueprint_permissions.json"), bpId);
        upsertBlueprintVersion(jdbcTemplate, build(providedObjectsFolder, "business_initiative", "blueprint_version_default.json"), bpId, defaultVersionId);

        // > daltetra_bundle
        bpId = "bp.system.daltetra_bundle";
        // daltetra_bundle is the first group with the full four-call pattern: blueprint,
        // permissions, role assignments and default version.
        upsertBlueprint(jdbcTemplate, build(providedObjectsFolder, "daltetra_bundle", "blueprint.json"), bpId);
        upsertBlueprintPermissions(jdbcTemplate, build(providedObjectsFolder, "daltetra_bundle", "blueprint_permissions.json"), bpId);
        // Only some blueprints have a role assignments file; business_initiative, daltetra_project,
        // global_api_key, group and user are seeded without one.
        upsertBlueprintRoleAssignments(jdbcTemplate, build(providedObjectsFolder, "daltetra_bundle", "blueprint_role_assignments.json"), bpId);
        upsertBlueprintVersion(jdbcTemplate, build(providedObjectsFolder, "daltetra_bundle", "blueprint_version_default.json"), bpId, defaultVersionId);

        // > daltetra_dataset
        bpId = "bp.system.daltetra_dataset";
        upsertBlueprint(jdbcTemplate, build(providedObjectsFolder, "daltetra_dataset", "blueprint.json"), bpId);
        upsertBlueprintPermissions(jdbcTemplate, build(providedObjectsFolder, "daltetra_dataset", "blueprint_permissions.json"), bpId);
        upsertBlueprintRoleAssignments(jdbcTemplate, build(providedObjectsFolder, "daltetra_dataset", "blueprint_role_assignments.json"), bpId);
        upsertBlueprintVersion(jdbcTemplate, build(providedObjectsFolder, "daltetra_dataset", "blueprint_version_default.json"), bpId, defaultVersionId);

        // > daltetra_project
        bpId = "bp.system.daltetra_project";
        upsertBlueprint(jdbcTemplate, build(providedObjectsFolder, "daltetra_project", "blueprint.json"), bpId);
        upsertBlueprintPermissions(jdbcTemplate, build(providedObjectsFolder, "daltetra_project", "blueprint_permissions.json"), bpId);
        // daltetra_project skips the role assignments call, so a blueprint_role_assignments.json
        // placed in its subfolder would not be read here.
        upsertBlueprintVersion(jdbcTemplate, build(providedObjectsFolder, "daltetra_project", "blueprint_version_default.json"), bpId, defaultVersionId);

        // > daltetra_saved_model
        bpId = "bp.system.daltetra_saved_model";
        upsertBlueprint(jdbcTemplate, build(providedObjectsFolder, "daltetra_saved_model", "blueprint.json"), bpId);
        upsertBlueprintPermissions(jdbcTemplate, build(providedObjectsFolder, "daltetra_saved_model", "blueprint_permissions.json"), bpId);
        upsertBlueprintRoleAssignments(jdbcTemplate, build(providedObjectsFolder, "daltetra_saved_model", "blueprint_role_assignments.json"), bpId);
        upsertBlueprintVersion(jdbcTemplate, build(providedObjectsFolder, "daltetra_saved_model", "blueprint_version_default.json"), bpId, defaultVersionId);

        // > daltetra_saved_model_version
        bpId = "bp.system.daltetra_saved_model_version";
        upsertBlueprint(jdbcTemplate, build(providedObjectsFolder, "daltetra_saved_model_version", "blueprint.json"), bpId);
        upsertBlueprintPermissions(jdbcTemplate, build(providedObjectsFolder, "daltetra_saved_model_version", "blueprint_permissions.json"), bpId);
        upsertBlueprintRoleAssignments(jdbcTemplate, build(providedObjectsFolder, "daltetra_saved_model_version", "blueprint_role_assignments.json"), bpId);
        upsertBlueprintVersion(jdbcTemplate, build(providedObjectsFolder, "daltetra_saved_model_version", "blueprint_version_default.json"), bpId, defaultVersionId);

        // > global_api_key
        bpId = "bp.system.global_api_key";
        // global_api_key uses the three-call pattern, matching business_initiative and
        // daltetra_project.
        upsertBlueprint(jdbcTemplate, build(providedObjectsFolder, "global_api_key", "blueprint.json"), bpId);
        upsertBlueprintPermissions(jdbcTemplate, build(providedObjectsFolder, "global_api_key", "blueprint_permissions.json"), bpId);
        upsertBlueprintVersion(jdbcTemplate, build(providedObjectsFolder, "global_api_key", "blueprint_version_default.json"), bpId, defaultVersionId);

        // > govern_bundle
        bpId = "bp.system.govern_bundle";
        // The govern_* groups from here through govern_project all include role assignments.
        upsertBlueprint(jdbcTemplate, build(providedObjectsFolder, "govern_bundle", "blueprint.json"), bpId);
        upsertBlueprintPermissions(jdbcTemplate, build(providedObjectsFolder, "govern_bundle", "blueprint_permissions.json"), bpId);
        upsertBlueprintRoleAssignments(jdbcTemplate, build(providedObjectsFolder, "govern_bundle", "blueprint_role_assignments.json"), bpId);
        upsertBlueprintVersion(jdbcTemplate, build(providedObjectsFolder, "govern_bundle", "blueprint_version_default.json"), bpId, defaultVersionId);

        // > govern_dataset
        bpId = "bp.system.govern_dataset";
        upsertBlueprint(jdbcTemplate, build(providedObjectsFolder, "govern_dataset", "blueprint.json"), bpId);
        upsertBlueprintPermissions(jdbcTemplate, build(providedObjectsFolder, "govern_dataset", "blueprint_permissions.json"), bpId);
        upsertBlueprintRoleAssignments(jdbcTemplate, build(providedObjectsFolder, "govern_dataset", "blueprint_role_assignments.json"), bpId);
        upsertBlueprintVersion(jdbcTemplate, build(providedObjectsFolder, "govern_dataset", "blueprint_version_default.json"), bpId, defaultVersionId);

        // > govern_model
        bpId = "bp.system.govern_model";
        upsertBlueprint(jdbcTemplate, build(providedObjectsFolder, "govern_model", "blueprint.json"), bpId);
        upsertBlueprintPermissions(jdbcTemplate, build(providedObjectsFolder, "govern_model", "blueprint_permissions.json"), bpId);
        upsertBlueprintRoleAssignments(jdbcTemplate, build(providedObjectsFolder, "govern_model", "blueprint_role_assignments.json"), bpId);
        upsertBlueprintVersion(jdbcTemplate, build(providedObjectsFolder, "govern_model", "blueprint_version_default.json"), bpId, defaultVersionId);

        // > govern_model_version
        bpId = "bp.system.govern_model_version";
        upsertBlueprint(jdbcTemplate, build(providedObjectsFolder, "govern_model_version", "blueprint.json"), bpId);
        upsertBlueprintPermissions(jdbcTemplate, build(providedObjectsFolder, "govern_model_version", "blueprint_permissions.json"), bpId);
        upsertBlueprintRoleAssignments(jdbcTemplate, build(providedObjectsFolder, "govern_model_version", "blueprint_role_assignments.json"), bpId);
        upsertBlueprintVersion(jdbcTemplate, build(providedObjectsFolder, "govern_model_version", "blueprint_version_default.json"), bpId, defaultVersionId);
        // This is the only signoff configuration seeded by this migration. It is keyed by both
        // bpId and defaultVersionId, which together name the version upserted on the line above.
        upsertBlueprintVersionSignoffConfigurations(jdbcTemplate, build(providedObjectsFolder, "govern_model_version", "blueprint_version_default_signoff.json"), bpId, defaultVersionId);

        // > govern_project
        bpId = "bp.system.govern_project";
        upsertBlueprint(jdbcTemplate, build(providedObjectsFolder, "govern_project", "blueprint.json"), bpId);
        upsertBlueprintPermissions(jdbcTemplate, build(providedObjectsFolder, "govern_project", "blueprint_permissions.json"), bpId);
        upsertBlueprintRoleAssignments(jdbcTemplate, build(providedObjectsFolder, "govern_project", "blueprint_role_assignments.json"), bpId);
        upsertBlueprintVersion(jdbcTemplate, build(providedObjectsFolder, "govern_project", "blueprint_version_default.json"), bpId, defaultVersionId);

        // > group
        bpId = "bp.system.group";
        // group and user, the last two blueprints, again skip role assignments.
        upsertBlueprint(jdbcTemplate, build(providedObjectsFolder, "group", "blueprint.json"), bpId);
        upsertBlueprintPermissions(jdbcTemplate, build(providedObjectsFolder, "group", "blueprint_permissions.json"), bpId);
        upsertBlueprintVersion(jdbcTemplate, build(providedObjectsFolder, "group", "blueprint_version_default.json"), bpId, defaultVersionId);

        // > user
        bpId = "bp.system.user";
        upsertBlueprint(jdbcTemplate, build(providedObjectsFolder, "user", "blueprint.json"), bpId);
        upsertBlueprintPermissions(jdbcTemplate, build(providedObjectsFolder, "user", "blueprint_permissions.json"), bpId);
        upsertBlueprintVersion(jdbcTemplate, build(providedObjectsFolder, "user", "blueprint_version_default.json"), bpId, defaultVersionId);

        // create default blueprint permissions configuration
        upsertDefaultBlueprintPermissionsGovernConfiguration(jdbcTemplate, build(providedObjectsFolder, "default_blueprint_permissions.json"));

        // create default roles
        upsertRoles(jdbcTemplate, build(providedObjectsFolder, "roles.json"));
    }

    @Override
    public boolean shouldPerformDbOptimizationAfterMigration() {
        // Returning false asks the migration runner to skip the DB optimization step after this
        // migration.
        return false;
    }
}
