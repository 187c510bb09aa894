/*
 * Upserts four deployer system blueprints in full, and only the default versions of five other
 * system blueprints, from the provided objects folder. All writes share one migration action and
 * the timestamp from getMigrationTimestamp. For the project and API deployer infrastructure and
 * deployment blueprints, it writes the blueprint, then its default version, then its permissions,
 * in that order. Each permissions file is first passed to a loader together with the set of role
 * ids read from the roles table. The last five calls write only bv.system.default versions, with
 * no blueprint or permission rows.
 */
package com.daltetra.gh.core.services.admin.migrations;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV11000AndV12199;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.jdbc.core.JdbcTemplate;

public class MigrationV12000 extends Migration {

  @Override
  public void updateProvidedSystemObjects(IDBMigrationDAO dbMigrationDAO, @Nullable File providedObjectsFolder) throws IOException {
    // Rejects a null folder before the migration action is created, since every file below is
    // resolved against it.
    if (providedObjectsFolder == null) {
      throw new ValidationException("Migration " + getClass().getSimpleName() + " is expecting a provided object folder");
    }

    long migrationTS = getMigrationTimestamp();
    JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();
    // The returned action id and migrationTS are passed to every upsert below.
    Long actionId = MigrationEntitiesUtilsBetweenV11000AndV12199.createMigrationAction(jdbcTemplate, migrationTS);

    // Reads all role ids once, before any upsert; the same set is reused for all four permission
    // loads.
    List<Map<String, Object>> selectRoles = dbMigrationDAO.getJdbcTemplate().queryForList("SELECT role_id FROM roles");
    // Keeps only String role_id values, so null or non-text ids are dropped; collecting into a set
    // also collapses duplicate rows.
    Set<String> existingRoles = selectRoles.stream().filter(rolesMap -> rolesMap.get("role_id") instanceof String).map(rolesMap -> (String) rolesMap.get("role_id")).collect(Collectors.toSet());

    // Each deployer blueprint follows the same three steps: blueprint.json, then
    // blueprint_version_default.json as bv.system.default, then blueprint_permissions.json. All
    // three are read from <folder>/<name>/ and written under bp.system.<name>.
    MigrationEntitiesUtilsBetweenV11000AndV12199.upsertBlueprint(jdbcTemplate,
        DKUFileUtils.build(providedObjectsFolder, "project_deployer_infrastructure", "blueprint.json"), "bp.system.project_deployer_infrastructure",
        actionId, migrationTS);
    MigrationEntitiesUtilsBetweenV11000AndV12199.upsertBlueprintVersion(jdbcTemplate,
        DKUFileUtils.build(providedObjectsFolder, "project_deployer_infrastructure", "blueprint_version_default.json"),
        "bp.system.project_deployer_infrastructure", "bv.system.default", actionId, migrationTS);
    // The upserted permissions are what the loader returns from this file and existingRoles. For
    // example, with roles {a, b} in the table, the loader receives exactly that two-element set.
    MigrationEntitiesUtilsBetweenV11000AndV12199.upsertBlueprintPermissions(jdbcTemplate,
        MigrationEntitiesUtilsBetweenV11000AndV12199.loadBlueprintPermissionsAndRemovePermissionsForDeletedRoles(
            DKUFileUtils.build(providedObjectsFolder, "project_deployer_infrastructure", "blueprint_permissions.json"), existingRoles),
        "bp.system.project_deployer_infrastructure", actionId, migrationTS);

    MigrationEntitiesUtilsBetweenV11000AndV12199.upsertBlueprint(jdbcTemplate,
        DKUFileUtils.build(providedObjectsFolder, "project_deployer_deployment", "blueprint.json"), "bp.system.project_deployer_deployment",
        actionId, migrationTS);
    MigrationEntitiesUtilsBetweenV11000AndV12199.upsertBlueprintVersion(jdbcTemplate,
        DKUFileUtils.build(providedObjectsFolder, "project_deployer_deployment", "blueprint_version_default.json"), "bp.system.project_deployer_deployment",
        "bv.system.default", actionId, migrationTS);
    MigrationEntitiesUtilsBetweenV11000AndV12199.upsertBlueprintPermissions(jdbcTemplate,
        MigrationEntitiesUtilsBetweenV11000AndV12199.loadBlueprintPermissionsAndRemovePermissionsForDeletedRoles(
            DKUFileUtils.build(providedObjectsFolder, "project_deployer_deployment", "blueprint_permissions.json"), existingRoles),
        "bp.system.project_deployer_deployment", actionId, migrationTS);

    MigrationEntitiesUtilsBetweenV11000AndV12199.upsertBlueprint(jdbcTemplate,
        DKUFileUtils.build(providedObjectsFolder, "api_deployer_infrastructure", "blueprint.json"), "bp.system.api_deployer_infrastructure",
        actionId, migrationTS);
    MigrationEntitiesUtilsBetweenV11000AndV12199.upsertBlueprintVersion(jdbcTemplate,
        DKUFileUtils.build(providedObjectsFolder, "api_deployer_infrastructure", "blueprint_version_default.json"),
        "bp.system.api_deployer_infrastructure", "bv.system.default", actionId, migrationTS);
    MigrationEntitiesUtilsBetweenV11000AndV12199.upsertBlueprintPermissions(jdbcTemplate,
        MigrationEntitiesUtilsBetweenV11000AndV12199.loadBlueprintPermissionsAndRemovePermissionsForDeletedRoles(
            DKUFileUtils.build(providedObjectsFolder, "api_deployer_infrastructure", "blueprint_permissions.json"), existingRoles),
        "bp.system.api_deployer_infrastructure", actionId, migrationTS);

    MigrationEntitiesUtilsBetweenV11000AndV12199.upsertBlueprint(jdbcTemplate,
        DKUFileUtils.build(providedObjectsFolder, "api_deployer_deployment", "blueprint.json"), "bp.system.api_deployer_deployment",
        actionId, migrationTS);
    MigrationEntitiesUtilsBetweenV11000AndV12199.upsertBlueprintVersion(jdbcTemplate,
        DKUFileUtils.build(providedObjectsFolder, "api_deployer_deployment", "blueprint_version_default.json"), "bp.system.api_deployer_deployment",
        "bv.system.default", actionId, migrationTS);
    MigrationEntitiesUtilsBetweenV11000AndV12199.upsertBlueprintPermissions(jdbcTemplate,
        MigrationEntitiesUtilsBetweenV11000AndV12199.loadBlueprintPermissionsAndRemovePermissionsForDeletedRoles(
            DKUFileUtils.build(providedObjectsFolder, "api_deployer_deployment", "blueprint_permissions.json"), existingRoles),
        "bp.system.api_deployer_deployment", actionId, migrationTS);

    // From here on, only default versions are refreshed for five blueprints; no blueprint or
    // permission files are read for them.
    MigrationEntitiesUtilsBetweenV11000AndV12199.upsertBlueprintVersion(jdbcTemplate,
        DKUFileUtils.build(providedObjectsFolder, "daltetra_bundle", "blueprint_version_default.json"), "bp.system.daltetra_bundle",
        "bv.system.default", actionId, migrationTS);
    MigrationEntitiesUtilsBetweenV11000AndV12199.upsertBlueprintVersion(jdbcTemplate,
        DKUFileUtils.build(providedObjectsFolder, "daltetra_saved_model_version", "blueprint_version_default.json"), "bp.system.daltetra_saved_model_version",
        "bv.system.default", actionId, migrationTS);
    MigrationEntitiesUtilsBetweenV11000AndV12199.upsertBlueprintVersion(jdbcTemplate,
        DKUFileUtils.build(providedObjectsFolder, "govern_project", "blueprint_version_default.json"), "bp.system.govern_project",
        "bv.system.default", actionId, migrationTS);
    MigrationEntitiesUtilsBetweenV11000AndV12199.upsertBlueprintVersion(jdbcTemplate,
        DKUFileUtils.build(providedObjectsFolder, "govern_bundle", "blueprint_version_default.json"), "bp.system.govern_bundle",
        "bv.system.default", actionId, migrationTS);
    MigrationEntitiesUtilsBetweenV11000AndV12199.upsertBlueprintVersion(jdbcTemplate,
        DKUFileUtils.build(providedObjectsFolder, "govern_model_version", "blueprint_version_default.json"), "bp.system.govern_model_version",
        "bv.system.default", actionId, migrationTS);
  }

  /**
   * Returns false, so no database optimization is requested after this migration.
   */
  @Override
  public boolean shouldPerformDbOptimizationAfterMigration() {
    return false;
  }
}
