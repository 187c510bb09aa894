/*
 * Supports data migrations by reading and writing JSON-document tables through Spring's
 * JdbcTemplate, recording a history row for most writes. Single-entity writes go through
 * genericUpsert: it checks for a row matching a condition, then updates or inserts the JSON
 * column, then appends a history row. That history row carries a fresh revision id, the caller's
 * action id and the migration timestamp. Callers first get the action id from
 * createMigrationAction, then pass that id and one timestamp to every write, so all revisions of a
 * migration share them. The two migrateObjectsStructure methods instead stream rows with FOR
 * UPDATE, transform them and write them back in batches without history. File loaders parse JSON
 * and stamp identifiers before upserting.
 */
package com.daltetra.gh.core.services.admin.migrations.utils;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;
import com.google.common.collect.Iterators;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Utils functions to help implement the migrations from 13.3.0 beyond
 */
public class MigrationEntitiesUtilsBetweenV13300AndBeyond {

    /**
     * Rows per JDBC batch in the bulk rewrites. The iterator is cut into lists of this size, and
     * each list goes to batchUpdate with the same size, so one list is one batch. For 250 rows the
     * batches are 100, 100 and 50.
     */
    public static final int BATCH_SIZE = 100;

    /**
     * Rewrites each artifact matching whereCondition (all artifacts when null) through
     * artifactModifier and saves it via genericUpsert, so each one gets an UPDATE or ADD history
     * row under actionId. The select stream is closed by try-with-resources after the last row.
     */
    public static void fixArtifacts(IDBMigrationDAO dbMigrationDAO,
                                    String whereCondition,
                                    Function<JsonObject,
                                    JsonObject> artifactModifier,
                                    long actionId,
                                    long migrationTSMilli) throws IOException {
        JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();
        try (Stream<JsonObject> selectStream = streamObjects(jdbcTemplate, "artifacts", "artifact_json", whereCondition)) {
            // Arguments are evaluated left to right, so the modifier runs before the id is read
            // from the same object; if the modifier mutates it in place, the id after modification
            // is the one used as key.
            selectStream.forEach(artifact ->
                genericUpsert(
                        jdbcTemplate,
                        actionId,
                        "artifacts", "artifact_json",
                        JSON.json(artifactModifier.apply(artifact)),
                        "artifact_id=?", Collections.singletonList(artifact.get("id").getAsString()),
                        "artifacts_history", "ARTIFACT",
                        migrationTSMilli));
        }
    }

    /**
     * Builds a SELECT of one JSON column, using 1=1 when the condition is null so every row
     * matches, and returns a lazy stream that parses each value into a JsonObject. The caller must
     * close the stream to release the result set. Only errors raised while starting the query
     * become IOException here; errors while consuming the stream reach the caller unchanged.
     */
    public static Stream<JsonObject> streamObjects(JdbcTemplate jdbcTemplate,
                                                   String table,
                                                   String objectsJSONColumn,
                                                   @Nullable String whereCond) throws IOException {
        String sqlSelectAll = String.format("SELECT %s FROM %s WHERE %s",
                objectsJSONColumn, table, ObjectUtils.defaultIfNull(whereCond, "1=1"));
        try {
            return jdbcTemplate.queryForStream(sqlSelectAll,
                    (rs, rowNum) -> JSON.parse(rs.getString(objectsJSONColumn), JsonObject.class));
        } catch (DataAccessException e) {
            throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
        }
    }

    /**
     * Call this method when you need to migrate a table that changed its JSON structure
     * Returning exceptions:
     *   - IOException if the database cannot be reached (SQLExceptions are thrown in a DataAccessException, we catch them and rethrow an IOException)
     */
    public static void migrateObjectsStructure(JdbcTemplate jdbcTemplate,
                                              String table,
                                              String objectIdColumn,
                                              String objectsJSONColumn,
                                              @Nullable String whereExpr,
                                              @Nullable String orderByExpr,
                                              Function<JsonObject, List<String>> idExprArgsGetterAfterModification,
                                              Function<JsonObject, JsonObject> objectModifier) throws IOException {
        // A null where part becomes 1=1 (all rows) and a null order-by part adds no ORDER BY
        // clause at all.
        String builtWhereExpr = whereExpr == null ? "1=1" : whereExpr;
        String builtOrderByExpr = orderByExpr == null ? "" : "ORDER BY " + orderByExpr;
        // FOR UPDATE locks the selected rows for the rest of the current transaction, so they
        // cannot change between being read and being rewritten by the batches below.
        String sqlSelectAll = String.format("SELECT %s FROM %s WHERE %s %s FOR UPDATE", objectsJSONColumn, table, builtWhereExpr, builtOrderByExpr);
        // objectIdColumn is pasted after WHERE as is, so it is really a condition with its own ?
        // marks, such as artifact_id=?; the first placeholder is always the new JSON.
        String sqlUpdate = String.format("UPDATE %s SET %s = (?)::jsonb WHERE %s", table, objectsJSONColumn, objectIdColumn);

        try (Stream<JsonObject> selectStream = jdbcTemplate.queryForStream(sqlSelectAll,
                (rs, rowNum) -> JSON.parse(rs.getString(objectsJSONColumn), JsonObject.class))) {
            // map is lazy, so objectModifier runs on each row only when partition pulls it, and
            // modified objects are produced one batch at a time.
            Iterator<JsonObject> selectIterator = selectStream.map(objectModifier).iterator();
            // Each partition of up to BATCH_SIZE objects is sent as one batch update, in the order
            // the select returned them.
            Iterators.partition(selectIterator, BATCH_SIZE)
                    .forEachRemaining(listToUpdate -> jdbcTemplate.batchUpdate(sqlUpdate,
                            listToUpdate, BATCH_SIZE, (ps, toUpdate) -> {
                                ps.setString(1, JSON.json(toUpdate));
                                // The id arguments are read from the modified object, so the
                                // modifier has to keep the fields the getter needs. With
                                // objectIdColumn artifact_id=? and a getter returning [id], that
                                // id is bound at index 2.
                                List<String> idExprArgs = idExprArgsGetterAfterModification.apply(toUpdate);
                                // Placeholders after the JSON start at index 2, so the getter
                                // needs to return one string per ? in the condition.
                                for (int i = 0; i < idExprArgs.size(); i++) {
                                    ps.setString(2 + i, idExprArgs.get(i));
                                }
                            }));
        } catch (DataAccessException e) {
            throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
        }
    }

    /**
     * Performs the same streaming, batched rewrite as migrateObjectsStructure, but on a history
     * table, where each row is keyed by _revision_id. The modifier receives the stored JSON
     * together with that revision's _revision_timestamp, so it can shape each object according to
     * when it was recorded. No new history rows are written.
     */
    public static void migrateObjectsStructureHistoryAtTimestamp(JdbcTemplate jdbcTemplate,
                                              String historyTable,
                                              String objectsJSONColumn,
                                              @Nullable String whereExpr,
                                              Function<JSONObjectAtTimestamp, JsonObject> objectModifier) throws IOException {
        String builtWhereExpr = whereExpr == null ? "1=1" : whereExpr;
        String sqlSelectAllHistory = String.format("SELECT _revision_id, _revision_timestamp, %s FROM %s WHERE %s FOR UPDATE", objectsJSONColumn, historyTable, builtWhereExpr);
        String sqlUpdateHistory = String.format("UPDATE %s SET %s = (?)::jsonb WHERE _revision_id = (?)", historyTable, objectsJSONColumn);

        try (Stream<Pair<Long, JSONObjectAtTimestamp>> selectStream = jdbcTemplate.queryForStream(sqlSelectAllHistory,
                (rs, rowNum) -> Pair.of(rs.getLong("_revision_id"),
                        JSONObjectAtTimestamp.build(JSON.parse(rs.getString(objectsJSONColumn), JsonObject.class), rs.getTimestamp("_revision_timestamp"))))) {
            // The revision id travels alongside the modified JSON so the update targets exactly
            // the row the JSON came from.
            Iterator<Pair<Long, JsonObject>> selectIterator = selectStream.map(p ->
                    Pair.of(p.getLeft(), objectModifier.apply(p.getRight()))).iterator();
            Iterators.partition(selectIterator, BATCH_SIZE)
                    .forEachRemaining(listToUpdate -> jdbcTemplate.batchUpdate(sqlUpdateHistory,
                            listToUpdate, BATCH_SIZE, (ps, toUpdate) -> {
                                ps.setString(1, JSON.json(toUpdate.getRight()));
                                ps.setLong(2, toUpdate.getLeft());
                            }));
        } catch (DataAccessException e) {
            throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
        }
    }

    ///////////////////
    // BLUEPRINTS
    ///////////////////

    public static void upsertBlueprint(JdbcTemplate jdbcTemplate, File file, String blueprintId, long actionId, long migrationTSMilli) throws IOException {
        // Loads the blueprint from the file, forces its id to blueprintId, and upserts it keyed by
        // blueprint_id with a BLUEPRINT history row.
        genericUpsert(jdbcTemplate, actionId,
                "blueprints", "blueprint_json",
                JSON.json(loadBlueprint(file, blueprintId)),
                "blueprint_id=?", Collections.singletonList(blueprintId),
                "blueprints_history", "BLUEPRINT",
                migrationTSMilli);
    }

    private static JsonObject loadBlueprint(File file, String blueprintId) throws IOException {
        JsonObject obj = loadJsonFromFile(file);
        // addProperty overwrites any id already in the file, so the stored JSON and the
        // blueprint_id key agree.
        obj.addProperty("id", blueprintId);
        return obj;
    }

    ///////////////////
    // BLUEPRINT_ROLE_ASSIGNMENTS
    ///////////////////

    public static void upsertBlueprintRoleAssignments(JdbcTemplate jdbcTemplate, File file, String blueprintId, long actionId, long migrationTSMilli) throws IOException {
        // Loads and stamps the file, then delegates to the JsonObject overload.
        upsertBlueprintRoleAssignments(jdbcTemplate, loadBlueprintRoleAssignments(file, blueprintId), blueprintId, actionId, migrationTSMilli);
    }

    /**
     * Stores one role-assignment document per blueprint, keyed by blueprint id. Unlike the file
     * overload, obj is stored as given, without blueprintId being set.
     */
    public static void upsertBlueprintRoleAssignments(JdbcTemplate jdbcTemplate, JsonObject obj, String blueprintId, long actionId, long migrationTSMilli) throws IOException {
        genericUpsert(jdbcTemplate, actionId,
                "blueprint_role_assignments", "blueprint_role_assignments_json",
                JSON.json(obj),
                "blueprint_role_assignments_blueprint_id=?", Collections.singletonList(blueprintId),
                "blueprint_role_assignments_history", "BLUEPRINT_ROLE_ASSIGNMENTS",
                migrationTSMilli);
    }

    private static JsonObject loadBlueprintRoleAssignments(File file, String blueprintId) throws IOException {
        JsonObject obj = loadJsonFromFile(file);
        // Stamps blueprintId onto the parsed file, overwriting any value it had.
        obj.addProperty("blueprintId", blueprintId);
        return obj;
    }

    ///////////////////
    // BLUEPRINT_PERMISSIONS
    ///////////////////

    public static void upsertBlueprintPermissions(JdbcTemplate jdbcTemplate, File file, String blueprintId, long actionId, long migrationTSMilli) throws IOException {
        // The JsonObject overload adds blueprintId, so both overloads store the same shape.
        upsertBlueprintPermissions(jdbcTemplate, loadJsonFromFile(file), blueprintId, actionId, migrationTSMilli);
    }

    public static void upsertBlueprintPermissions(JdbcTemplate jdbcTemplate, JsonObject obj, String blueprintId, long actionId, long migrationTSMilli) throws IOException {
        genericUpsert(jdbcTemplate, actionId,
                "blueprint_permissions", "blueprint_permissions_json",
                JSON.json(addBlueprintIdToBlueprintRolePermissions(obj, blueprintId)),
                "blueprint_permissions_blueprint_id=?", Collections.singletonList(blueprintId),
                "blueprint_permissions_history", "BLUEPRINT_PERMISSIONS",
                migrationTSMilli);
    }

    /**
     * Mutates obj in place and returns the same instance.
     */
    private static JsonObject addBlueprintIdToBlueprintRolePermissions(JsonObject obj, String blueprintId) throws IOException {
        obj.addProperty("blueprintId", blueprintId);
        return obj;
    }

    ///////////////////
    // CUSTOM_PAGES
    ///////////////////

    public static void upsertCustomPage(JdbcTemplate jdbcTemplate, File file, long actionId, long migrationTSMilli) throws IOException {
        // The custom page is keyed by the file's own id property. A file without an id has nothing
        // to key on, and the call fails.
        JsonObject cp = loadJsonFromFile(file);
        genericUpsert(jdbcTemplate, actionId,
                "custom_pages", "custom_page_json",
                JSON.json(cp),
                "custom_page_id=?", Collections.singletonList(cp.get("id").getAsString()),
                "custom_pages_history", "CUSTOM_PAGE",
                migrationTSMilli);
    }

    ///////////////////
    // GOVERN_CONFIGURATION
    ///////////////////

    public static void upsertGovernConfiguration(JdbcTemplate jdbcTemplate, JsonObject configuration, long actionId, long migrationTSMilli) throws IOException {
        // The configuration item is keyed by its type property, so writing another configuration
        // of the same type updates the stored one.
        String confId = configuration.get("type").getAsString();
        String jsonConfiguration = JSON.json(configuration);
        String revisionType;

        // Mirrors genericUpsert with fixed SQL: update the JSON when the key exists, otherwise
        // insert a row setting only configuration_item_json.
        if (entityExists(jdbcTemplate, "SELECT 1 FROM govern_configuration WHERE configuration_item_id=?", confId)) {
            jdbcTemplate.update("UPDATE govern_configuration" +
                            " SET configuration_item_json=(?::jsonb)" +
                            " WHERE configuration_item_id=?",
                    jsonConfiguration, confId);
            revisionType = "UPDATE";
        } else {
            jdbcTemplate.update("INSERT INTO govern_configuration" +
                            "(configuration_item_json)" +
                            " VALUES(?::jsonb)",
                    jsonConfiguration);
            revisionType = "ADD";
        }
        // History is appended in both branches, with operation UPDATE or ADD matching the branch
        // taken.
        jdbcTemplate.update("INSERT INTO govern_configuration_history" +
                        "(_revision_json, configuration_item_json)" +
                        " VALUES(?::jsonb, ?::jsonb)",
                buildRevisionObject(jdbcTemplate, actionId, revisionType, "GOVERN_CONFIGURATION", migrationTSMilli), jsonConfiguration);
    }

    ///////////////////
    // GENERIC
    ///////////////////

    public static void genericUpsert(JdbcTemplate jdbcTemplate,
                                     long actionId,
                                     String table, String jsonCol, String jsonStr,
                                     String cond, List<Object> condArgs,
                                     String historyTable, String entityType,
                                     long migrationTSMilli) {
        // cond and condArgs serve both the existence check and the update. For the update the JSON
        // is bound first and condArgs after it, matching the placeholder order of SET col=? WHERE
        // cond. For example, cond blueprint_id=? with [bp1] gives the args [json, bp1].
        String revisionType;
        if (entityExists(jdbcTemplate, String.format("SELECT 1 FROM %s WHERE %s", table, cond), condArgs.toArray())) {
            ArrayList<Object> args = new ArrayList<>();
            args.add(jsonStr);
            args.addAll(condArgs);
            jdbcTemplate.update(String.format("UPDATE %s SET %s=(?::jsonb) WHERE %s", table, jsonCol, cond), args.toArray());
            revisionType = "UPDATE";
        } else {
            // The insert writes only the JSON column; cond and condArgs play no part in it.
            jdbcTemplate.update(String.format("INSERT INTO %s(%s) VALUES(?::jsonb)", table, jsonCol), jsonStr);
            revisionType = "ADD";
        }
        // Each call writes exactly one history row, holding the same JSON and a revision object
        // whose operation is ADD or UPDATE.
        jdbcTemplate.update(String.format("INSERT INTO %s(_revision_json, %s) VALUES(?::jsonb, ?::jsonb)", historyTable, jsonCol),
                buildRevisionObject(jdbcTemplate, actionId, revisionType, entityType, migrationTSMilli), jsonStr);
    }

    public static void genericDelete(JdbcTemplate jdbcTemplate,
                                     long actionId,
                                     String table, String jsonCol,
                                     String cond, List<Object> condArgs,
                                     String historyTable, String entityType,
                                     long migrationTSMilli) {
        // Reads every matching document first so each can be written to history as a DELETE before
        // its row is removed. Nothing is written or deleted when no row matches.
        List<JsonObject> entities = genericGetEntity(jdbcTemplate, table, jsonCol, cond, condArgs);
        if (CollectionUtils.isNotEmpty(entities)) {
            for (JsonObject entity : entities) {
                // Null documents get no history row, but the DELETE below still removes their
                // rows, since it reuses cond.
                if (entity != null) {
                    jdbcTemplate.update(String.format("INSERT INTO %s(_revision_json, %s) VALUES(?::jsonb, ?::jsonb)",
                            historyTable, jsonCol),
                            buildRevisionObject(jdbcTemplate, actionId, "DELETE", entityType, migrationTSMilli), JSON.json(entity));
                }
            }
            // Uses the same condition and arguments as the read, so the deleted rows are the ones
            // just recorded.
            jdbcTemplate.update(String.format("DELETE FROM %s WHERE %s", table, cond), condArgs.toArray());
        }
    }

    /**
     * Returns every row matching cond, parsed to JsonObject, or an empty list when none match.
     */
    public static List<JsonObject> genericGetEntity(JdbcTemplate jdbcTemplate, String table, String jsonCol, String cond, List<Object> condArgs) {
        return jdbcTemplate.query(String.format("SELECT %s FROM %s WHERE %s", jsonCol, table, cond),
                (rs, rowNum) -> JSON.parse(rs.getString(jsonCol), JsonObject.class), condArgs.toArray());
    }

    ///////////////////
    // BLUEPRINT_VERSIONS
    ///////////////////

    public static void upsertBlueprintVersion(JdbcTemplate jdbcTemplate,
                                     File file,
                                     String blueprintId,
                                     String versionId,
                                     long actionId,
                                     long migrationTSMilli) throws IOException {
        // Loads the file with a composite id of blueprintId and versionId, then delegates to the
        // JsonObject overload.
        upsertBlueprintVersion(jdbcTemplate, loadBlueprintVersion(file, blueprintId, versionId), blueprintId, versionId, actionId, migrationTSMilli);
    }

    /**
     * Upserts the version keyed by blueprint id and version id, then upserts an ACTIVE trace for
     * it with no origin version. Each of the two writes adds its own history row under actionId.
     */
    public static void upsertBlueprintVersion(JdbcTemplate jdbcTemplate,
                                              JsonObject bpv,
                                              String blueprintId,
                                              String versionId,
                                              long actionId,
                                              long migrationTSMilli) throws IOException {
        genericUpsert(jdbcTemplate, actionId,
                "blueprint_versions", "blueprint_version_json",
                JSON.json(bpv),
                "blueprint_version_blueprint_id=? and blueprint_version_version_id=?", Arrays.asList(blueprintId, versionId),
                "blueprint_versions_history", "BLUEPRINT_VERSION",
                migrationTSMilli);

        // bpv's id has to be a JSON object, as loadBlueprintVersion builds it; it is copied as the
        // trace's blueprintVersionId.
        JsonObject jsonTrace = new JSON.JsonBuilder()
                .kv("blueprintVersionId", bpv.getAsJsonObject("id"))
                .kv("status", "ACTIVE")
                .kv("originVersionId", null)
                .get();
        upsertBlueprintVersionTrace(jdbcTemplate, jsonTrace, blueprintId, versionId, actionId, migrationTSMilli);
    }

    /**
     * Draws the next value of history_revisions_seq, so every call yields a new revision id, even
     * within one action. user is null and the timestamp is the migration's, not the current time.
     */
    public static String buildRevisionObject(JdbcTemplate jdbcTemplate, long actionId, String revisionType, String entityType, long migrationTSMilli) {
        Long revisionId = jdbcTemplate.queryForObject("SELECT nextval('history_revisions_seq')", Long.class);
        JsonObject revisionObject = new JSON.JsonBuilder()
                .kv("id", revisionId)
                .kv("actionId", actionId)
                .kv("user", null)
                .kv("timestamp", migrationTSMilli)
                .kv("operation", revisionType)
                .kv("entityType", entityType)
                .get();
        return JSON.json(revisionObject);
    }

    /**
     * Creates the action row that groups one migration's revisions. Call it first and pass the
     * returned id as actionId to the write methods.
     */
    public static Long createMigrationAction(JdbcTemplate jdbcTemplate, long timestampMS) throws IOException {
        return createMigrationAction_Internal(jdbcTemplate, "INTERNAL_MIGRATION", timestampMS);
    }

    // PRIVATE Helper for creation of action

    private static Long createMigrationAction_Internal(JdbcTemplate jdbcTemplate, String migrationType, long timestampMS) throws IOException {
        // The id comes from history_actions_seq and is stored inside the action JSON, as well as
        // being returned.
        Long actionId = jdbcTemplate.queryForObject("SELECT nextval('history_actions_seq')", Long.class);
        JsonObject jsonAction = new JSON.JsonBuilder()
                .kv("user", null)
                .kv("id", actionId)
                .kv("type", migrationType)
                .kv("timestamp", timestampMS).get();
        jdbcTemplate.update("INSERT INTO history_actions (history_action_json) VALUES (?::jsonb)", JSON.json(jsonAction));
        return actionId;
    }


    ///////////////////
    // UTILS
    ///////////////////

    private static boolean entityExists(JdbcTemplate jdbcTemplate, String sql, Object... args) {
        // Any returned row counts as existing; the selected values themselves are ignored.
        List<?> exists = jdbcTemplate.queryForList(sql, Object.class, args);
        return CollectionUtils.isNotEmpty(exists);
    }

    private static JsonObject loadBlueprintVersion(File file, String blueprintId, String versionId) throws IOException {
        JsonObject obj = loadJsonFromFile(file);
        // Replaces any id in the file with a composite object. For blueprint bp1 and version v2 it
        // becomes {"blueprintId":"bp1","versionId":"v2"}.
        obj.add("id", new JSON.JsonBuilder()
                .kv("blueprintId", blueprintId)
                .kv("versionId", versionId)
                .get());
        return obj;
    }

    /**
     * Parses the whole file as a single JSON object.
     */
    public static JsonObject loadJsonFromFile(File file) throws IOException {
        return JSON.parse(readFile(file), JsonObject.class);
    }

    private static String readFile(File file) throws IOException {
        // Reads the whole file into memory in one call.
        return new String(Files.readAllBytes(file.toPath()));
    }

    private static void upsertBlueprintVersionTrace(JdbcTemplate jdbcTemplate,
                                            JsonObject jsonTrace,
                                            String blueprintId,
                                            String versionId,
                                            long actionId,
                                            long migrationTSMilli) throws IOException {
        // Keyed by blueprint id and version id like the version itself, so upserting a version
        // again replaces its trace.
        genericUpsert(jdbcTemplate, actionId,
                "blueprint_version_traces", "blueprint_version_trace_json",
                JSON.json(jsonTrace),
                "blueprint_version_trace_blueprint_id=? and blueprint_version_trace_version_id=?",
                Arrays.asList(blueprintId, versionId),
                "blueprint_version_traces_history", "BLUEPRINT_VERSION_TRACE",
                migrationTSMilli);
    }

    ///////////////////
    // ARTIFACT UTILS
    ///////////////////

    @Nullable
    public static JsonObject getArtifact(JdbcTemplate jdbcTemplate, String artifactId) throws IOException {
        // Returns the first match, or null when no artifact has that id.
        List<JsonObject> found = genericGetEntity(jdbcTemplate, "artifacts", "artifact_json", "artifact_id=?", Arrays.asList(artifactId));
        return CollectionUtils.size(found) >= 1 ? found.get(0) : null;
    }

    public static JsonObject buildNewArtifact(JdbcTemplate jdbcTemplate, String bpId, String bpvId, String name) {
        // Each call consumes one artifacts_seq value; for example, the value 42 gives the id
        // ar.42.
        Long newId = jdbcTemplate.queryForObject("SELECT nextval('artifacts_seq')", Long.class);
        String artifactId = "ar." + newId;
        return buildNewArtifact(artifactId, bpId, bpvId, name);
    }

    /**
     * Builds an unarchived artifact with empty fields, no workflow steps and no attachments.
     * Nothing is written to the database.
     */
    public static JsonObject buildNewArtifact(String artifactId, String bpId, String bpvId, String name) {
        return new JSON.JsonBuilder()
                .kv("id", artifactId)
                .kv("name", name)
                .kv("blueprintVersionId", new JSON.JsonBuilder()
                        .kv("blueprintId", bpId)
                        .kv("versionId", bpvId)
                        .get())
                .kv("fields", new JsonObject())
                .kv("status", new JSON.JsonBuilder().kv("archived" , false).get())
                .kv("workflow", new JSON.JsonBuilder().kv("steps" , new JsonObject()).get())
                .kv("attachments", new JSON.JsonBuilder().kv("files" , new JsonArray()).kv("references" , new JsonArray()).get())
                .get();
    }

    /**
     * Keyed by the artifact's own id property, so the object needs to carry an id.
     */
    public static void upsertArtifact(JdbcTemplate jdbcTemplate, JsonObject artifact, long actionId, long migrationTSMilli) throws IOException {
        genericUpsert(jdbcTemplate, actionId,
                "artifacts", "artifact_json",
                JSON.json(artifact),
                "artifact_id=?", Collections.singletonList(artifact.get("id").getAsString()),
                "artifacts_history", "ARTIFACT",
                migrationTSMilli);
    }

    ///////////////////
    // REFERENCE RELATIONS UTILS
    ///////////////////

    public static void upsertPlainFieldReference(JdbcTemplate jdbcTemplate, JsonObject reference, long actionId, long migrationTSMilli) throws IOException {
        // The key is taken from the reference itself: artifactIdFrom and relationshipData.fieldId,
        // the shape that buildNewPlainFieldReference produces.
        String artifactIdFrom = reference.get("artifactIdFrom").getAsString();
        String fieldId = reference.getAsJsonObject("relationshipData").get("fieldId").getAsString();
        // The condition matches only plain field references from that artifact for that field, so
        // other reference kinds on the same field are untouched.
        genericUpsert(jdbcTemplate, actionId,
                "reference_relationships", "reference_relationship_json",
                JSON.json(reference),
                "reference_relationship_artifact_id_from = ? AND " +
                        "reference_relationship_json -> 'relationshipData' ->> 'type' = 'field' AND " +
                        "reference_relationship_json -> 'relationshipData' -> 'details' ->> 'type' = 'plain' AND " +
                        "reference_relationship_json -> 'relationshipData' ->> 'fieldId' = ?",
                Arrays.asList(artifactIdFrom, fieldId),
                "reference_relationships_history", "REFERENCE_RELATIONSHIP",
                migrationTSMilli);
    }

    public static void deletePlainFieldReference(JdbcTemplate jdbcTemplate, long actionId, String artifactIdFrom, String fieldId, long migrationTSMilli) throws IOException {
        // Deletes, with DELETE history rows, only the plain field references from artifactIdFrom
        // for fieldId.
        genericDelete(jdbcTemplate, actionId,
                "reference_relationships", "reference_relationship_json",
                "reference_relationship_artifact_id_from=? AND " +
                        "reference_relationship_json -> 'relationshipData' ->> 'type'='field' AND " +
                        "reference_relationship_json -> 'relationshipData' -> 'details' ->> 'type' = 'plain' AND " +
                        "reference_relationship_json -> 'relationshipData' ->> 'fieldId'=? ",
                Arrays.asList(artifactIdFrom, fieldId),
                "reference_relationships_history", "REFERENCE_RELATIONSHIP",
                migrationTSMilli);
    }

    public static List<JsonObject> getArtifactReferencesForField(JdbcTemplate jdbcTemplate, String artifactId, String fieldId) throws IOException {
        // Unlike the upsert and delete conditions, this query does not filter on the details type.
        // It returns field references of any details type for the artifact and field.
        String query = "SELECT " +
                "reference_relationship_json" +
                " FROM reference_relationships" +
                " WHERE reference_relationship_artifact_id_from=? AND " +
                "reference_relationship_json -> 'relationshipData' ->> 'type'='field' AND " +
                "reference_relationship_json -> 'relationshipData' ->> 'fieldId'=? ";
        return jdbcTemplate.query(query, (rs, rowNum) -> JSON.parse(rs.getString("reference_relationship_json"), JsonObject.class), artifactId, fieldId);
    }

    /**
     * Builds the JSON shape that upsertPlainFieldReference reads its key from; nothing is stored.
     */
    public static JsonObject buildNewPlainFieldReference(String artifactFrom, String artifactTo, String fieldId) {
        return new JSON.JsonBuilder()
                .kv("artifactIdFrom", artifactFrom)
                .kv("artifactIdTo", artifactTo)
                .kv("relationshipData", new JSON.JsonBuilder()
                        .kv("type", "field")
                        .kv("fieldId", fieldId)
                        .kv("details", new JSON.JsonBuilder().kv("type", "plain").get())
                        .get())
                .get();
    }

    /**
     * Pairs a history row's JSON with its _revision_timestamp, for the modifier of
     * migrateObjectsStructureHistoryAtTimestamp.
     */
    public static class JSONObjectAtTimestamp {
        public JsonObject jsonObject;
        public Timestamp timestamp;

        /**
         * Stores both arguments as given, without copying them.
         */
        public static JSONObjectAtTimestamp build(JsonObject jsonObject, Timestamp timestamp) {
            JSONObjectAtTimestamp jsonObjectAtTimestamp = new JSONObjectAtTimestamp();
            jsonObjectAtTimestamp.jsonObject = jsonObject;
            jsonObjectAtTimestamp.timestamp = timestamp;
            return jsonObjectAtTimestamp;
        }
    }

}
