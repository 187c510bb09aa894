/*
 * Writes JSON entities loaded from files into blueprint, role, permission and configuration
 * tables, and pairs each write with a row in a matching history table. Callers first obtain an
 * action id from createMigrationAction, which draws it from a sequence and records an
 * INTERNAL_MIGRATION action. They then pass that id and a timestamp to the upsert methods.
 * genericUpsert checks whether the row exists, issues either an UPDATE or a plain INSERT, and then
 * appends a history row whose revision JSON carries a fresh revision id, the action id, the
 * operation (UPDATE or ADD) and the entity type. migrateObjects rewrites table rows in place in
 * batches and writes no history.
 */
package com.daltetra.gh.core.services.admin.migrations.utils;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.JSON.JsonBuilder;
import com.google.common.collect.Iterators;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

// Utilities to update Govern entities by working directly with the Database.
@Deprecated
public class MigrationEntitiesUtilsBetweenV11000AndV12199 {
  /**
   * Used both to partition rows and as the batchUpdate batch size in migrateObjects, so each
   * partition is one batch.
   */
  private static final int BATCH_SIZE = 100;
  
  @Deprecated
  public static Long createMigrationAction(JdbcTemplate jdbcTemplate, long timestampMS)
      throws IOException {
    // The sequence value is embedded in the action JSON and also returned, so later revision rows
    // can refer to it through actionId.
    Long actionId = jdbcTemplate.queryForObject("SELECT nextval('history_actions_seq')", Long.class);

    JsonObject jsonAction = new JsonBuilder()
        .kv("user", null)
        .kv("id", actionId)
        .kv("type", "INTERNAL_MIGRATION")
        .kv("timestamp", timestampMS)
        .get();
    // Only the JSON column is inserted; the action's id is carried inside the JSON.
    jdbcTemplate.update(
        "INSERT INTO history_actions (history_action_json) VALUES (?::jsonb)",
        JSON.json(jsonAction));
    return actionId;
  }
  
  @Deprecated
  public static void upsertBlueprint(JdbcTemplate jdbcTemplate, File file, String blueprintId, long actionId, long migrationTSMilli) throws IOException {
    // The condition has one placeholder, matched by the single-element argument list.
    genericUpsert(
        jdbcTemplate,
        actionId,
        "blueprints",
        "blueprint_json",
        JSON.json(loadBlueprint(file, blueprintId)),
        "blueprint_id=?",
        Collections.singletonList(blueprintId),
        "blueprints_history",
        "BLUEPRINT",
        migrationTSMilli);
  }

  private static JsonObject loadBlueprint(File file, String blueprintId) throws IOException {
    JsonObject obj = loadJsonFromFile(file);
    obj.addProperty("id", blueprintId);
    return obj;
  }

  @Deprecated
  public static void upsertBlueprintVersion(JdbcTemplate jdbcTemplate, File file, String blueprintId, String versionId, long actionId, long migrationTSMilli)
      throws IOException {
    // bpv is kept so that its composite id object can be reused for the trace below.
    JsonObject bpv = loadBlueprintVersion(file, blueprintId, versionId);
    genericUpsert(
        jdbcTemplate,
        actionId,
        "blueprint_versions",
        "blueprint_version_json",
        JSON.json(bpv),
        "blueprint_version_blueprint_id=? and blueprint_version_version_id=?",
        Arrays.asList(blueprintId, versionId),
        "blueprint_versions_history",
        "BLUEPRINT_VERSION",
        migrationTSMilli);
    // We always add a Blueprint Version as ACTIVE
    JsonObject jsonTrace = new JsonBuilder()
        .kv("blueprintVersionId", bpv.getAsJsonObject("id"))
        .kv("status", "ACTIVE")
        .kv("originVersionId", null)
        .get();
    // One call makes four writes: the version row, its history row, the trace row and the trace's
    // history row, all under the same action id.
    upsertBlueprintVersionTrace(jdbcTemplate, jsonTrace, blueprintId, versionId, actionId, migrationTSMilli);
  }

  private static JsonObject loadBlueprintVersion(File file, String blueprintId, String versionId) throws IOException {
    JsonObject obj = loadJsonFromFile(file);
    obj.add("id",
        new JsonBuilder().kv("blueprintId", blueprintId).kv("versionId", versionId).get());
    return obj;
  }

  private static void upsertBlueprintVersionTrace(JdbcTemplate jdbcTemplate, JsonObject jsonTrace, String blueprintId, String versionId, long actionId, long migrationTSMilli) throws IOException {
    genericUpsert(
        jdbcTemplate,
        actionId,
        "blueprint_version_traces",
        "blueprint_version_trace_json",
        JSON.json(jsonTrace),
        "blueprint_version_trace_blueprint_id=? and blueprint_version_trace_version_id=?",
        Arrays.asList(blueprintId, versionId),
        "blueprint_version_traces_history",
        "BLUEPRINT_VERSION_TRACE",
        migrationTSMilli);
  }

  @Deprecated
  public static void upsertBlueprintRoleAssignments(JdbcTemplate jdbcTemplate, File file, String blueprintId, long actionId, long migrationTSMilli)
      throws IOException {
    genericUpsert(
        jdbcTemplate,
        actionId,
        "blueprint_role_assignments",
        "blueprint_role_assignments_json",
      JSON.json(loadBlueprintRoleAssignments(file, blueprintId)),
        "blueprint_role_assignments_blueprint_id=?",
        Collections.singletonList(blueprintId),
        "blueprint_role_assignments_history",
        "BLUEPRINT_ROLE_ASSIGNMENTS",
        migrationTSMilli);
  }

  private static JsonObject loadBlueprintRoleAssignments(File file, String blueprintId) throws IOException {
    JsonObject obj = loadJsonFromFile(file);
    obj.addProperty("blueprintId", blueprintId);
    return obj;
  }

  /**
   * Takes an already loaded object rather than a file. The blueprintId is added to the caller's
   * object itself, not to a copy.
   */
  @Deprecated
  public static void upsertBlueprintPermissions(JdbcTemplate jdbcTemplate, JsonObject obj, String blueprintId, long actionId, long migrationTSMilli)
      throws IOException {
    genericUpsert(
        jdbcTemplate,
        actionId,
        "blueprint_permissions",
        "blueprint_permissions_json",
        JSON.json(addBlueprintIdToBlueprintRolePermissions(obj, blueprintId)),
        "blueprint_permissions_blueprint_id=?",
        Collections.singletonList(blueprintId),
        "blueprint_permissions_history",
        "BLUEPRINT_PERMISSIONS",
        migrationTSMilli);
  }

  /**
   * Mutates the given object and returns the same instance.
   */
  private static JsonObject addBlueprintIdToBlueprintRolePermissions(JsonObject obj, String blueprintId) throws IOException {
    obj.addProperty("blueprintId", blueprintId);
    return obj;
  }

  @Deprecated
  public static JsonObject loadBlueprintPermissionsAndRemovePermissionsForDeletedRoles(File file, Set<String> existingRoles) throws IOException {
    JsonObject defaultBlueprintRolePermissions = loadJsonFromFile(file);
    // The removals are made on a deep copy while the loop iterates the original's key set, so the
    // set being iterated is never modified during the loop.
    JsonObject blueprintPermissionsToUpsert = defaultBlueprintRolePermissions.deepCopy();
    // When rolePermissions is absent or is not an object, the file content is returned as read.
    if (!defaultBlueprintRolePermissions.has("rolePermissions") || !defaultBlueprintRolePermissions.get("rolePermissions").isJsonObject()) {
      return defaultBlueprintRolePermissions;
    }

    Set<String> defaultRoles = defaultBlueprintRolePermissions.getAsJsonObject("rolePermissions").keySet();
    // For example, rolePermissions {a, b} with existingRoles {a} yields a copy that keeps only a;
    // roles in existingRoles but absent from the file add nothing.
    for (String defaultRole : defaultRoles) {
      if (!existingRoles.contains(defaultRole)) {
        blueprintPermissionsToUpsert.getAsJsonObject("rolePermissions").remove(defaultRole);
      }
    }
    return blueprintPermissionsToUpsert;
  }

  @Deprecated
  public static void upsertBlueprintVersionSignoffConfigurations(JdbcTemplate jdbcTemplate, File file, String blueprintId, String versionId, long actionId, long migrationTSMilli) throws IOException {
    genericUpsert(
        jdbcTemplate,
        actionId,
        "blueprint_version_signoff_configurations",
        "blueprint_version_signoff_configurations_json",
        JSON.json(loadBlueprintVersionSignoffConfigurations(file, blueprintId, versionId)),
        "blueprint_version_signoff_configurations_blueprint_id=? AND blueprint_version_signoff_configurations_version_id=?",
        Arrays.asList(blueprintId, versionId),
        "blueprint_version_signoff_configurations_history",
        "BLUEPRINT_VERSION_SIGNOFF_CONFIGURATIONS",
        migrationTSMilli);
  }

  private static JsonObject loadBlueprintVersionSignoffConfigurations(File file, String blueprintId, String versionId)
      throws IOException {
    JsonObject obj = loadJsonFromFile(file);
    obj.add("blueprintVersionId", new JsonBuilder().kv("blueprintId", blueprintId).kv("versionId", versionId).get());
    return obj;
  }
  
  @Deprecated
  public static void upsertDefaultBlueprintPermissionsGovernConfiguration(JdbcTemplate jdbcTemplate, File file, long actionId, long migrationTSMilli) throws IOException {
    // Default blueprint configuration is a single record configuration item, so it is not handled by genericUpsert
    JsonObject configuration = loadDefaultBlueprintPermissionsGovernConfiguration(file);
    // The loader always sets type to default-blueprint-permissions, so that string is the id that
    // is looked up.
    String confId = configuration.get("type").getAsString();
    String jsonConfiguration = JSON.json(configuration);
    String revisionType;
    if (entityExists(jdbcTemplate, "SELECT 1 FROM govern_configuration WHERE configuration_item_id=?", confId)) {
      // Update the item if one already exists
      jdbcTemplate.update(
          "UPDATE govern_configuration SET configuration_item_json=(?::jsonb) WHERE configuration_item_id=?",
          jsonConfiguration, confId);
      revisionType = "UPDATE";
    } else {
      // The id is a primary key and the item shouldn't exist, otherwise it will populate the UPDATE case
      jdbcTemplate.update(
          "INSERT INTO govern_configuration(configuration_item_json) VALUES(?::jsonb)",
          jsonConfiguration);
      revisionType = "ADD";
    }
    // A history row is written in both branches; its revision records ADD or UPDATE with entity
    // type GOVERN_CONFIGURATION.
    jdbcTemplate.update(
        "INSERT INTO govern_configuration_history(_revision_json, configuration_item_json) VALUES(?::jsonb, ?::jsonb)",
        buildRevisionObject(jdbcTemplate, actionId, revisionType, "GOVERN_CONFIGURATION", migrationTSMilli), jsonConfiguration);
  }

  private static JsonObject loadDefaultBlueprintPermissionsGovernConfiguration(File file) throws IOException {
    return new JsonBuilder()
        .kv("type", "default-blueprint-permissions")
        .kv("defaultBlueprintPermissions", loadJsonFromFile(file))
        .get();
  }

  @Deprecated
  public static void upsertRoles(JdbcTemplate jdbcTemplate, File file, long actionId, long migrationTSMilli) throws IOException {
    // Each role object must carry a string id, which is used in the existence check and in the
    // update condition.
    for (JsonObject roleJson : loadRoles(file)) {
      String roleId = roleJson.get("id").getAsString();
      genericUpsert(
          jdbcTemplate,
          actionId,
          "roles",
          "role_json",
          JSON.json(roleJson),
          "role_id=?",
          Collections.singletonList(roleId),
          "roles_history",
          "ROLE",
          migrationTSMilli);
    }
  }

  private static List<JsonObject> loadRoles(File file) throws IOException {
    return Arrays.asList(JSON.parse(readFile(file), JsonObject[].class));
  }

  private static JsonObject loadJsonFromFile(File file) throws IOException {
    return JSON.parse(readFile(file), JsonObject.class);
  }

  private static String readFile(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()));
  }

  private static String buildRevisionObject(JdbcTemplate jdbcTemplate, long actionId, String revisionType, String entityType, long migrationTSMilli) {
    // Each history row draws its own revision id, while all rows in one migration share the
    // caller's actionId.
    Long revisionId = jdbcTemplate.queryForObject("SELECT nextval('history_revisions_seq')", Long.class);
    JsonObject revisionObject = new JsonBuilder()
        .kv("id", revisionId)
        .kv("actionId", actionId)
        .kv("user", null)
        .kv("timestamp", migrationTSMilli)
        .kv("operation", revisionType)
        .kv("entityType", entityType).get();
    return JSON.json(revisionObject);
  }

  /**
   * cond is an SQL fragment with ? placeholders that condArgs fill in order. The table and column
   * names are inserted as text, not bound.
   */
  private static void genericUpsert(JdbcTemplate jdbcTemplate, long actionId, String table, String jsonCol, String jsonStr, String cond, List<Object> condArgs, String historyTable, String entityType, long migrationTSMilli) {
    String revisionType;
    // Any row that matches the condition counts as existing, and the method then updates instead
    // of inserting.
    if (entityExists(jdbcTemplate, String.format("SELECT 1 FROM %s WHERE %s", table, cond), condArgs.toArray())) {
      // Update the item if one already exists
      ArrayList<Object> args = new ArrayList<>();
      // The JSON comes first because the SET placeholder precedes those in the WHERE clause. For
      // blueprint_versions the arguments are [json, blueprintId, versionId].
      args.add(jsonStr);
      args.addAll(condArgs);
      jdbcTemplate.update(
          String.format("UPDATE %s SET %s=(?::jsonb) WHERE %s", table, jsonCol, cond),
          args.toArray());
      revisionType = "UPDATE";
    } else {
      // The id is a primary key and the item shouldn't exist, otherwise it will populate the UPDATE case
      jdbcTemplate.update(
          String.format("INSERT INTO %s(%s) VALUES(?::jsonb)", table, jsonCol),
          jsonStr);
      revisionType = "ADD";
    }
    // The history row stores the same JSON text that was just written, next to the revision
    // object.
    jdbcTemplate.update(
        String.format("INSERT INTO %s(_revision_json, %s) VALUES(?::jsonb, ?::jsonb)", historyTable, jsonCol),
        buildRevisionObject(jdbcTemplate, actionId, revisionType, entityType, migrationTSMilli),
        jsonStr);
  }

  private static boolean entityExists(JdbcTemplate jdbcTemplate, String sql, Object... args) {
    // Returns one integer per matching row, so a non-empty list means at least one row matched.
    List<?> exists = jdbcTemplate.queryForList(sql, Integer.class, args);
    return CollectionUtils.isNotEmpty(exists);
  }


  @Deprecated
  public static void migrateObjects(
      JdbcTemplate jdbcTemplate,
      String table,
      String idExpr,
      String jsonColumn,
      Function<JsonObject, JsonObject> objectModifier,
      Function<JsonObject, String> idGetterAfterModification) throws IOException {
    // FOR UPDATE keeps the rows locked until the surrounding transaction ends.
    String sqlSelectAll = String.format("SELECT %s FROM %s FOR UPDATE", jsonColumn, table);
    // The second parameter is matched against idExpr and is taken from the modified object, so the
    // id must survive objectModifier.
    String sqlUpdate = String.format("UPDATE %s SET %s = (?)::jsonb WHERE %s = (?)", table, jsonColumn, idExpr);
    // Closing the stream releases the open result set, and with it the cursor that the lazy
    // partitions read from.
    try (Stream<JsonObject> selectStream = jdbcTemplate.queryForStream(
        sqlSelectAll,
        (rs, rowNum) -> JSON.parse(rs.getString(jsonColumn), JsonObject.class))) {
      // objectModifier runs lazily as each partition is pulled.
      Iterator<JsonObject> selectIterator = selectStream.map(objectModifier).iterator();
      Iterators.partition(selectIterator, BATCH_SIZE).forEachRemaining(
          listToUpdate -> jdbcTemplate.batchUpdate(
              sqlUpdate,
              listToUpdate,
              BATCH_SIZE,
              (ps, toUpdate) -> {
                ps.setString(1, JSON.json(toUpdate));
                ps.setString(2, idGetterAfterModification.apply(toUpdate));
              }
          )
      );
    } catch (DataAccessException e) {
      // Only DataAccessException is converted; other exceptions from the functions propagate
      // unchanged.
      throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
    }
  }
}
