/*
 * Migrates stored custom pages and refreshes the default versions of ten system blueprints.
 * postRunSQLFiles passes migrateCustomPage to migrateObjects for both the live and history custom
 * page tables. migrateCustomPage finds the search settings of table and matrix pages and hands
 * them to migrateArtifactSearchSettings. That method moves a typed search source into an
 * artifactFilters list and resets the source to "all". updateProvidedSystemObjects reads default
 * blueprint version files from the provided folder and upserts all of them under one migration
 * action.
 */
package com.daltetra.gh.core.services.admin.migrations;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.admin.MigrationFile;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV11000AndV12199;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationJsonUtils;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.springframework.jdbc.core.JdbcTemplate;

public class MigrationV11200 extends Migration {


  /**
   * Epoch milliseconds recorded by preRunSQLFiles, before this migration's SQL files run.
   */
  long migrationTS;


  /**
   * Key of the search settings object: a top-level member on table pages, and a member nested
   * under artifactMatrixSettings on matrix pages.
   */
  private static final String KEY_ARTIFACT_SEARCH_SETTINGS = "artifactSearchSettings";
  private static final String KEY_ARTIFACT_SEARCH_SOURCE = "artifactSearchSource";


  @Override
  protected void preRunSQLFiles(IDBMigrationDAO dbMigrationDAO, List<MigrationFile> migrationFiles) throws IOException {

    migrationTS = Instant.now().toEpochMilli();
  }


  @Override
  public void postRunSQLFiles(IDBMigrationDAO dbMigrationDAO, List<MigrationFile> migrationFiles) throws IOException {

    // Applies migrateCustomPage to custom_pages rows, keyed by custom_page_id with the page JSON
    // in custom_page_json; the last lambda reads the page's "id" member as a string.
    MigrationEntitiesUtilsBetweenV11000AndV12199.migrateObjects(dbMigrationDAO.getJdbcTemplate(), "custom_pages", "custom_page_id", "custom_page_json",
        MigrationV11200::migrateCustomPage, cp -> cp.get("id").getAsString());
    // Same transform and id lambda on custom_pages_history, so history rows get the same settings
    // rewrite as live pages.
    MigrationEntitiesUtilsBetweenV11000AndV12199.migrateObjects(dbMigrationDAO.getJdbcTemplate(), "custom_pages_history", "custom_page_id", "custom_page_json",
        MigrationV11200::migrateCustomPage, cp -> cp.get("id").getAsString());
  }


  @Override
  protected void updateProvidedSystemObjects(IDBMigrationDAO dbMigrationDAO, @Nullable File providedObjectsFolder) throws IOException {
    // Fails before any database write when no folder is given, since every upsert below reads its
    // JSON from that folder.
    if (providedObjectsFolder == null) {
      throw new ValidationException("Migration " + getClass().getSimpleName() + " is expecting a provided object folder");
    }

    // Reads the clock into a local that shadows the migrationTS field, so the action and all ten
    // upserts share this value rather than the one set in preRunSQLFiles.
    long migrationTS = Instant.now().toEpochMilli();
    JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();
    // One migration action is created here, and its id is passed to every upsert below.
    Long actionId = MigrationEntitiesUtilsBetweenV11000AndV12199.createMigrationAction(jdbcTemplate, migrationTS);

    // Each call reads <folder>/<name>/blueprint_version_default.json and upserts it as version
    // bv.system.default of blueprint bp.system.<name>; for example, the govern_dataset call reads
    // <folder>/govern_dataset/blueprint_version_default.json for bp.system.govern_dataset.
    MigrationEntitiesUtilsBetweenV11000AndV12199.upsertBlueprintVersion(jdbcTemplate,
        DKUFileUtils.build(providedObjectsFolder, "daltetra_bundle", "blueprint_version_default.json"), "bp.system.daltetra_bundle",
        "bv.system.default", actionId, migrationTS);
    MigrationEntitiesUtilsBetweenV11000AndV12199.upsertBlueprintVersion(jdbcTemplate,
        DKUFileUtils.build(providedObjectsFolder, "daltetra_project", "blueprint_version_default.json"), "bp.system.daltetra_project",
        "bv.system.default", actionId, migrationTS);
    MigrationEntitiesUtilsBetweenV11000AndV12199.upsertBlueprintVersion(jdbcTemplate,
        DKUFileUtils.build(providedObjectsFolder, "daltetra_dataset", "blueprint_version_default.json"), "bp.system.daltetra_dataset",
        "bv.system.default", actionId, migrationTS);
    MigrationEntitiesUtilsBetweenV11000AndV12199.upsertBlueprintVersion(jdbcTemplate,
        DKUFileUtils.build(providedObjectsFolder, "daltetra_saved_model", "blueprint_version_default.json"), "bp.system.daltetra_saved_model",
        "bv.system.default", actionId, migrationTS);
    MigrationEntitiesUtilsBetweenV11000AndV12199.upsertBlueprintVersion(jdbcTemplate,
        DKUFileUtils.build(providedObjectsFolder, "daltetra_saved_model_version", "blueprint_version_default.json"), "bp.system.daltetra_saved_model_version",
        "bv.system.default", actionId, migrationTS);
    MigrationEntitiesUtilsBetweenV11000AndV12199.upsertBlueprintVersion(jdbcTemplate,
        DKUFileUtils.build(providedObjectsFolder, "govern_bundle", "blueprint_version_default.json"), "bp.system.govern_bundle",
        "bv.system.default", actionId, migrationTS);
    MigrationEntitiesUtilsBetweenV11000AndV12199.upsertBlueprintVersion(jdbcTemplate,
        DKUFileUtils.build(providedObjectsFolder, "govern_dataset", "blueprint_version_default.json"), "bp.system.govern_dataset",
        "bv.system.default", actionId, migrationTS);
    MigrationEntitiesUtilsBetweenV11000AndV12199.upsertBlueprintVersion(jdbcTemplate,
        DKUFileUtils.build(providedObjectsFolder, "govern_model", "blueprint_version_default.json"), "bp.system.govern_model",
        "bv.system.default", actionId, migrationTS);
    MigrationEntitiesUtilsBetweenV11000AndV12199.upsertBlueprintVersion(jdbcTemplate,
        DKUFileUtils.build(providedObjectsFolder, "govern_model_version", "blueprint_version_default.json"), "bp.system.govern_model_version",
        "bv.system.default", actionId, migrationTS);
    MigrationEntitiesUtilsBetweenV11000AndV12199.upsertBlueprintVersion(jdbcTemplate,
        DKUFileUtils.build(providedObjectsFolder, "govern_project", "blueprint_version_default.json"), "bp.system.govern_project",
        "bv.system.default", actionId, migrationTS);
  }


  @VisibleForTesting
  protected static JsonObject migrateCustomPage(JsonObject customPage) {
    // A missing type becomes the empty string, which matches neither branch, so such a page is
    // returned with no settings rewrite.
    String type = MigrationJsonUtils.getStringSubpath(customPage, "type").orElse("");
    Optional<JsonObject> settings = Optional.empty();
    if ("artifact-table".equals(type)) {
      settings = MigrationJsonUtils.getObjectSubpath(customPage, KEY_ARTIFACT_SEARCH_SETTINGS);
    } else if ("artifact-matrix".equals(type)) {
      // Matrix pages keep their search settings one level deeper, at
      // artifactMatrixSettings.artifactSearchSettings.
      settings = MigrationJsonUtils.getObjectSubpath(customPage, "artifactMatrixSettings", KEY_ARTIFACT_SEARCH_SETTINGS);
    }
    // Pages of any other type, or with no settings object at the expected path, skip the rewrite.
    settings.ifPresent(MigrationV11200::migrateArtifactSearchSettings);

    // Returns the same customPage reference it was given, not a new object built here.
    return customPage;
  }

  // Moves a typed search source into the filters list and replaces the source with "all"
  @VisibleForTesting
  protected static JsonObject migrateArtifactSearchSettings(JsonObject artifactSearchSettings) {
    Optional<JsonObject> artifactSearchSource = MigrationJsonUtils.getObjectSubpath(artifactSearchSettings, KEY_ARTIFACT_SEARCH_SOURCE);
    // The list starts empty, so when the source is absent or has any other type, such as "all",
    // the settings end up with an empty artifactFilters list.
    JsonArray filters = new JsonArray();
    if (artifactSearchSource.isPresent()) {
      String sourceType = MigrationJsonUtils.getStringSubpath(artifactSearchSource.get(), "type").orElse("");
      // Only blueprint, blueprint version and artifact sources become filters. For example, source
      // {"type":"blueprints",...} becomes the single element of artifactFilters, and the source is
      // then replaced by {"type":"all"}.
      switch (sourceType) {
      case "blueprints":
      case "blueprintVersions":
      case "artifacts":
        filters.add(artifactSearchSource.get());
        break;
      default:
        break;
      }
    }
    // JsonObject.add replaces an existing member with the same key, so both keys are overwritten
    // rather than merged. A second pass over settings whose source is already "all" therefore
    // resets artifactFilters to an empty list.
    artifactSearchSettings.add("artifactFilters", filters);
    artifactSearchSettings.add(KEY_ARTIFACT_SEARCH_SOURCE, buildSourceAll());
    return artifactSearchSettings;
  }

  /**
   * Parses a new object on each call, so each migrated settings object gets its own "all" source
   * instance.
   */
  private static JsonObject buildSourceAll() {
    return (JsonObject) JSON.parse("{\"type\": \"all\"}", JsonObject.class);
  }


  /**
   * Returns false, so no database optimization is requested after this migration.
   */
  @Override
  public boolean shouldPerformDbOptimizationAfterMigration() {
    return false;
  }
}
