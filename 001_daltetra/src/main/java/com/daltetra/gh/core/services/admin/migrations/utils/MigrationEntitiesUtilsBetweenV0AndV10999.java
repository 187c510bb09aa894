/*
 * Loads JSON documents from files, sets identifier fields in them, and writes them into the JSON
 * columns of blueprint, role, permission and configuration tables with statements that insert a
 * row or, on a key conflict, replace its stored JSON. Each public upsert method reads its file
 * through a private loader and passes the adjusted object to runUpsert, which binds the serialized
 * text to both placeholders. migrateObjects instead rewrites every row of a given table: it
 * streams and locks the rows, transforms each one with a caller-supplied function, and writes them
 * back in batches. Apart from the batch size constant, the methods share no state.
 */
package com.daltetra.gh.core.services.admin.migrations.utils;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.JSON.JsonBuilder;
import com.google.common.collect.Iterators;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

// Utilities to update Govern entities by working directly with the Database.
// WARNING: Do not change the code of this class as it is used in migrations.
@Deprecated
public class MigrationEntitiesUtilsBetweenV0AndV10999 {
  /**
   * Used both to partition the row stream and as the batch size passed to batchUpdate, so each
   * partition goes out as one batch; for example, 250 rows become batches of 100, 100 and 50.
   */
  private static final int BATCH_SIZE = 100;

  @Deprecated
  public static void upsertBlueprint(JdbcTemplate jdbcTemplate, File file, String blueprintId) throws IOException {
    // Only the JSON column is inserted, so the caller's blueprintId reaches the statement only
    // through the id that loadBlueprint writes into the JSON; the first placeholder feeds VALUES
    // and the second feeds DO UPDATE.
    String upsert = "INSERT INTO blueprints(blueprint_json) VALUES(?::jsonb) ON CONFLICT (blueprint_id) DO UPDATE SET blueprint_json=(?::jsonb)";
    runUpsert(jdbcTemplate, upsert, loadBlueprint(file, blueprintId));
  }

  private static JsonObject loadBlueprint(File file, String blueprintId) throws IOException {
    JsonObject obj = loadJsonFromFile(file);
    // addProperty replaces any id already present in the file, so the caller's id always wins.
    obj.addProperty("id", blueprintId);
    return obj;
  }

  @Deprecated
  public static void upsertBlueprintVersion(JdbcTemplate jdbcTemplate, File file, String blueprintId, String versionId)
      throws IOException {
    JsonObject json = loadBlueprintVersion(file, blueprintId, versionId);
    String upsertBPV = "INSERT INTO blueprint_versions(blueprint_version_json) VALUES(?::jsonb) ON CONFLICT "
        + "(blueprint_version_blueprint_id,blueprint_version_version_id) DO UPDATE SET blueprint_version_json=(?::jsonb)";
    // The version row is written before the trace row, and the trace reuses the composite id
    // object that loadBlueprintVersion placed under "id", so that key must be present here.
    runUpsert(jdbcTemplate, upsertBPV, json);
    // We always add a Blueprint Version as ACTIVE
    JsonObject jsonTrace = new JsonBuilder()
        .kv("blueprintVersionId", json.getAsJsonObject("id"))
        .kv("status", "ACTIVE")
        .kv("originVersionId", null)
        .get();
    String upsertTrace = "INSERT INTO blueprint_version_traces(blueprint_version_trace_json) VALUES(?::jsonb) ON CONFLICT"
        + "(blueprint_version_trace_blueprint_id, blueprint_version_trace_version_id) DO UPDATE SET blueprint_version_trace_json=(?::jsonb)";
    // On a conflict the trace is overwritten, so every call resets the status to ACTIVE and the
    // origin to null.
    runUpsert(jdbcTemplate, upsertTrace, jsonTrace);
  }

  private static JsonObject loadBlueprintVersion(File file, String blueprintId, String versionId) throws IOException {
    JsonObject obj = loadJsonFromFile(file);
    // Replaces any file-supplied id with an object holding blueprintId and versionId.
    obj.add("id",
        new JsonBuilder().kv("blueprintId", blueprintId).kv("versionId", versionId).get());
    return obj;
  }

  @Deprecated
  public static void upsertBlueprintRoleAssignments(JdbcTemplate jdbcTemplate, File file, String blueprintId)
      throws IOException {
    JsonObject json = loadBlueprintRoleAssignments(file, blueprintId);
    String upsert = "INSERT INTO blueprint_role_assignments(blueprint_role_assignments_json) VALUES(?::jsonb) ON "
        + "CONFLICT (blueprint_role_assignments_blueprint_id) DO UPDATE SET blueprint_role_assignments_json=(?::jsonb)";
    runUpsert(jdbcTemplate, upsert, json);
  }

  private static JsonObject loadBlueprintRoleAssignments(File file, String blueprintId) throws IOException {
    JsonObject obj = loadJsonFromFile(file);
    obj.addProperty("blueprintId", blueprintId);
    return obj;
  }

  @Deprecated
  public static void upsertBlueprintPermissions(JdbcTemplate jdbcTemplate, File file, String blueprintId)
      throws IOException {
    JsonObject json = loadBlueprintRolePermissions(file, blueprintId);
    String upsert = "INSERT INTO blueprint_permissions(blueprint_permissions_json) VALUES(?::jsonb) ON "
        + "CONFLICT (blueprint_permissions_blueprint_id) DO UPDATE SET blueprint_permissions_json=(?::jsonb)";
    runUpsert(jdbcTemplate, upsert, json);
  }

  private static JsonObject loadBlueprintRolePermissions(File file, String blueprintId) throws IOException {
    JsonObject obj = loadJsonFromFile(file);
    obj.addProperty("blueprintId", blueprintId);
    return obj;
  }

  @Deprecated
  public static void upsertBlueprintVersionSignoffConfigurations(
      JdbcTemplate jdbcTemplate, File file, String blueprintId, String versionId)
      throws IOException {
    JsonObject json = loadBlueprintVersionSignoffConfigurations(file, blueprintId, versionId);
    String upsert = "INSERT INTO blueprint_version_signoff_configurations"
        + "(blueprint_version_signoff_configurations_json) VALUES(?::jsonb) ON CONFLICT"
        + "(blueprint_version_signoff_configurations_blueprint_id, blueprint_version_signoff_configurations_version_id) DO UPDATE SET "
        + "blueprint_version_signoff_configurations_json=(?::jsonb)";
    runUpsert(jdbcTemplate, upsert, json);
  }

  private static JsonObject loadBlueprintVersionSignoffConfigurations(File file, String blueprintId, String versionId)
      throws IOException {
    JsonObject obj = loadJsonFromFile(file);
    obj.add("blueprintVersionId",
        new JsonBuilder().kv("blueprintId", blueprintId).kv("versionId", versionId).get());
    return obj;
  }

  @Deprecated
  public static void upsertDefaultBlueprintPermissionsGovernConfiguration(JdbcTemplate jdbcTemplate, File file)
      throws IOException {
    JsonObject json = loadDefaultBlueprintPermissionsGovernConfiguration(file);
    String upsert = "INSERT INTO govern_configuration(configuration_item_id, configuration_item_json) VALUES(?, ?::jsonb) "
        + "ON CONFLICT (configuration_item_id) DO UPDATE SET configuration_item_json=(?::jsonb)";
    String jsonString = JSON.json(json);
    // This statement has three placeholders: the item id, then the JSON for the insert and the
    // JSON for the update. runUpsert binds only two values, so the arguments are bound here
    // directly.
    jdbcTemplate.update(upsert, "default-blueprint-permissions", jsonString, jsonString);
  }

  private static JsonObject loadDefaultBlueprintPermissionsGovernConfiguration(File file) throws IOException {
    // The whole file content is nested under defaultBlueprintPermissions next to a fixed type
    // value.
    return new JsonBuilder()
        .kv("type", "default-blueprint-permissions")
        .kv("defaultBlueprintPermissions", loadJsonFromFile(file))
        .get();
  }

  @Deprecated
  public static void upsertRoles(JdbcTemplate jdbcTemplate, File file) throws IOException {
    String upsert = "INSERT INTO roles(role_json) VALUES(?::jsonb) ON CONFLICT (role_id) DO UPDATE SET role_json=(?::jsonb)";
    // Each role is a separate statement. An exception stops the loop after the earlier roles have
    // already been sent.
    for (JsonObject json : loadRoles(file)) {
      runUpsert(jdbcTemplate, upsert, json);
    }
  }

  private static List<JsonObject> loadRoles(File file) throws IOException {
    // The file must hold a JSON array of objects.
    return Arrays.asList(JSON.parse(readFile(file), JsonObject[].class));
  }

  private static JsonObject loadJsonFromFile(File file) throws IOException {
    return JSON.parse(readFile(file), JsonObject.class);
  }

  private static String readFile(File file) throws IOException {
    // new String(byte[]) decodes with the platform default charset.
    return new String(Files.readAllBytes(file.toPath()));
  }

  private static void runUpsert(JdbcTemplate jdbcTemplate, String upsert, JsonObject json) {
    String jsonString = JSON.json(json);
    jdbcTemplate.update(upsert, jsonString, jsonString);
  }

  @Deprecated
  public static void migrateObjects(
      JdbcTemplate jdbcTemplate,
      String table,
      String idExpr,
      String jsonColumn,
      Function<JsonObject, JsonObject> objectModifier,
      Function<JsonObject, String> idGetterAfterModification) throws IOException {
    // FOR UPDATE locks each selected row until the surrounding transaction ends. The table and
    // column names are inserted as text, not bound as parameters.
    String sqlSelectAll = String.format("SELECT %s FROM %s FOR UPDATE", jsonColumn, table);
    // The second parameter is matched against idExpr and comes from idGetterAfterModification
    // applied to the modified object, so the id must still be readable after objectModifier has
    // run.
    String sqlUpdate = String.format("UPDATE %s SET %s = (?)::jsonb WHERE %s = (?)", table, jsonColumn, idExpr);
    // try-with-resources closes the stream, and with it the open result set that queryForStream
    // holds.
    try (Stream<JsonObject> selectStream = jdbcTemplate.queryForStream(
        sqlSelectAll,
        (rs, rowNum) -> JSON.parse(rs.getString(jsonColumn), JsonObject.class))) {
      // Mapping is lazy, so objectModifier runs only as partitions pull rows, and reads and
      // updates interleave while the select cursor stays open.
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
      // Only DataAccessException is wrapped; exceptions thrown by the modifier or the id getter
      // propagate unchanged.
      throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
    }
  }
}
