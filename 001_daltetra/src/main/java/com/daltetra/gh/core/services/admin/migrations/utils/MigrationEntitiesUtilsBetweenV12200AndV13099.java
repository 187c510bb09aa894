package com.daltetra.gh.core.services.admin.migrations.utils;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;
import com.google.common.collect.Iterators;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * This class groups static Deprecated utility functions used in migration scripts.
 *
 * WARNING : This class should not be used anymore.
 *
 * WARNING : it uses the JDBC Template since this migration process updates entities table's JSONB columns directly without using the associated hibernate entities.
 */
@Deprecated
public class MigrationEntitiesUtilsBetweenV12200AndV13099 {

    public static final int BATCH_SIZE = 100;

    /**
     * Create in db a history action of migration.
     * This action will be linked to all revisions that were made in the migration.
     *
     * It register an Action with type: 'INTERNAL_MIGRATION'
     *
     * @param jdbcTemplate jdbc usage
     * @param timestampMS milliseconds timestamp of the action
     * @return action id of the registered action
     * @throws IOException
     */
    @Deprecated
    public static Long createMigrationAction(JdbcTemplate jdbcTemplate, long timestampMS) throws IOException {
        return createMigrationAction_Internal(jdbcTemplate, "INTERNAL_MIGRATION", timestampMS);
    }

    /**
     * Create in db a history action of type "INTERNAL_FIXUP_HISTORY" (meaning the migration is restoring history, ie
     * backfilling)
     * It puts the migration time at the time of the first action we have with the assumption that it's close enough to
     * the actual migration time
     */
    @Deprecated
    public static Long createFixupMigrationAction(JdbcTemplate jdbcTemplate) throws IOException {
        // The fixup action reuses the oldest existing action's timestamp. It must be created
        // before any other action that is older, or it will not sort first.
        return createMigrationAction_Internal(jdbcTemplate, "INTERNAL_FIXUP_HISTORY", getMinActionTimestamp(jdbcTemplate));
    }

    /**
     * Create in db a history action of the given migrationType.
     * This action will be linked to all revisions that were made in the migration.
     *
     * @param jdbcTemplate jdbc usage
     * @param migrationType the type of the migration: could be a special migration or fixup migration
     * @param timestampMS milliseconds timestamp of the action
     * @return action id of the registered action
     * @throws IOException
     */
    private static Long createMigrationAction_Internal(JdbcTemplate jdbcTemplate, String migrationType, long timestampMS) throws IOException {
        // The action id comes from the sequence and is also written into the JSON. revision rows
        // refer to it through "actionId". No null check is made here, unlike in newId.
        Long actionId = jdbcTemplate.queryForObject("SELECT nextval('history_actions_seq')", Long.class);

        JsonObject jsonAction = new JSON.JsonBuilder()
                .kv("user", null)
                .kv("id", actionId)
                .kv("type", migrationType)
                .kv("timestamp", timestampMS)
                .get();
        jdbcTemplate.update("INSERT INTO history_actions (history_action_json) VALUES (?::jsonb)",
                                        JSON.json(jsonAction));
        return actionId;
    }

    /**
     * Creates a new blueprint version entity, or overwrites the existing one.
     * The new data is loaded from a file containing blueprint version JSON.
     * The created blueprint version is automatically set as active.
     *
     * Besides the new blueprint version is properly recorded in history.
     *
     * @param jdbcTemplate jdbc usage
     * @param file the file from which to load the blueprint version JSON data
     * @param blueprintId blueprint ID
     * @param versionId blueprint version ID
     * @param actionId id of migration action to link the revision to
     * @param migrationTSMilli the timestamp of the migration, to record it in blueprint versions history
     * @throws IOException
     */
    @Deprecated
    public static void upsertBlueprintVersion(JdbcTemplate jdbcTemplate, File file, String blueprintId, String versionId, long actionId, long migrationTSMilli) throws IOException {
        JsonObject bpv = loadBlueprintVersion(file, blueprintId, versionId);

        // The blueprint version is upserted before its trace. Both are linked to the same actionId
        // and timestamp.
        genericUpsert(jdbcTemplate, actionId,
                "blueprint_versions",
                "blueprint_version_json", JSON.json(bpv), "blueprint_version_blueprint_id=? and blueprint_version_version_id=?", Arrays.asList(blueprintId, versionId),
                "blueprint_versions_history", "BLUEPRINT_VERSION", migrationTSMilli);

        JsonObject jsonTrace = new JSON.JsonBuilder()
                .kv("blueprintVersionId", bpv.getAsJsonObject("id"))
                .kv("status", "ACTIVE") // by default, migrated blueprint version is made active.
                .kv("originVersionId", null)
                .get();

        upsertBlueprintVersionTrace(jdbcTemplate, jsonTrace, blueprintId, versionId, actionId, migrationTSMilli);
    }

    private static JsonObject loadBlueprintVersion(File file, String blueprintId, String versionId) throws IOException {
        // create initial blueprint json object
        JsonObject obj = loadJsonFromFile(file);

        // put new id
        obj.add("id", new JSON.JsonBuilder()
                .kv("blueprintId", blueprintId)
                .kv("versionId", versionId)
                .get()
        );

        return obj;
    }

    /**
     * Creates a new blueprint version's trace entity, or overwrites the existing one.
     * The new data is constructed using the given parameters.
     *
     * Besides the new blueprint version's trace is properly recorded in history.
     *
     * @param jdbcTemplate jdbc usage
     * @param jsonTrace the blueprint version trace JSON
     * @param blueprintId blueprint ID
     * @param versionId blueprint version ID
     * @param actionId id of migration action to link the revision to
     * @param migrationTSMilli the timestamp of the migration, to record it in blueprint versions traces history
     * @throws IOException
     */
    private static void upsertBlueprintVersionTrace(JdbcTemplate jdbcTemplate, JsonObject jsonTrace, String blueprintId, String versionId, long actionId, long migrationTSMilli) throws IOException {
        genericUpsert(jdbcTemplate, actionId,
                "blueprint_version_traces",
                "blueprint_version_trace_json", JSON.json(jsonTrace), "blueprint_version_trace_blueprint_id=? and blueprint_version_trace_version_id=?", Arrays.asList(blueprintId, versionId),
                "blueprint_version_traces_history", "BLUEPRINT_VERSION_TRACE", migrationTSMilli);
    }

    /**
     * Creates a new blueprint version's signOff configurations, or overwrites the existing ones.
     * The new data is loaded from a file containing signOff configurations JSON.
     *
     * Besides the new blueprint version's signOff configurations is properly recorded in history.
     *
     * @param jdbcTemplate jdbc usage
     * @param file the file from which to load the signoff configurations JSON data
     * @param blueprintId blueprint ID
     * @param versionId blueprint version ID
     * @param actionId id of migration action to link the revision to
     * @param migrationTSMilli the timestamp of the migration, to record it in signOff configurations history
     * @throws IOException
     */
    @Deprecated
    public static void upsertBlueprintVersionSignoffConfigurations(JdbcTemplate jdbcTemplate, File file, String blueprintId, String versionId, long actionId, long migrationTSMilli) throws IOException {
        Map<String, JsonObject> signoffConfigByStep = loadSignoffConfigurationsByStep(file, blueprintId, versionId);

        // Each step is upserted and recorded in history on its own. An empty file map writes
        // nothing.
        for (Map.Entry<String, JsonObject> signoffConfigurationByStep : signoffConfigByStep.entrySet()) {
            String stepId = signoffConfigurationByStep.getKey();
            JsonObject signoffConfiguration = signoffConfigurationByStep.getValue();

            genericUpsert(jdbcTemplate, actionId,
                    "signoff_configurations",
                    "signoff_configuration_json", JSON.json(signoffConfiguration), "signoff_configuration_blueprint_id=? AND signoff_configuration_version_id=? AND signoff_configuration_step_id=?", Arrays.asList(blueprintId, versionId, stepId),
                    "signoff_configurations_history", "SIGNOFF_CONFIGURATION", migrationTSMilli);
        }
    }

    /**
     * Updates artifacts located by the condition SQL boolean expression by applying modifier func on them.
     *
     * @param dbMigrationDAO       instance to process the migration
     * @param whereCondition       SQL boolean expression to select the entities to update
     * @param artifactModifier     function to apply to the selected artifacts before saving them
     * @throws IOException
     */
    @Deprecated
    public static void fixArtifacts(IDBMigrationDAO dbMigrationDAO, String whereCondition, Function<JsonObject, JsonObject> artifactModifier, long actionId, long migrationTSMilli) throws IOException {
        JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();
        // The stream is closed after every artifact has been upserted. Each artifact goes through
        // genericUpsert, which writes a history row linked to actionId.
        try (Stream<JsonObject> selectStream = streamObjects(jdbcTemplate, "artifacts", "artifact_json", whereCondition)) {
            selectStream.forEach(
                artifact -> genericUpsert(
                    jdbcTemplate, actionId, "artifacts", "artifact_json",
                    JSON.json(artifactModifier.apply(artifact)), "artifact_id=?", Collections.singletonList(artifact.get("id").getAsString()),
                    "artifacts_history", "ARTIFACT", migrationTSMilli
                )
            );
        }

    }

    /***
     * Load signOff configurations from file and maps them by signOff step ID.
     *
     * @param file The file to load signOff configurations from.
     * @return Map SignOff configurations by signOff step ID.
     * @throws IOException
     */
    private static Map<String, JsonObject> loadSignoffConfigurationsByStep (File file, String blueprintId, String blueprintVersionId) throws IOException {
        // The file must hold a JSON object mapping each step id to a configuration object. The
        // "id" of every configuration is overwritten to {blueprintVersionId: {blueprintId,
        // versionId}, stepId}.
        Map<String, JsonObject> signoffConfigByStep = (Map<String, JsonObject>) JSON.parse(readFile(file),
                TypeToken.getParameterized(Map.class, String.class, JsonObject.class));

        // add missing configurations id values
        signoffConfigByStep.entrySet().forEach(es
                -> {
            String stepId = es.getKey();
            JsonObject config = es.getValue();

            config.add("id",
                    buildSignoffConfigurationId(
                            buildBlueprintVersionId(blueprintId, blueprintVersionId),
                            stepId
                    )
            );
        });

        return signoffConfigByStep;
    }

    /***
     * Build blueprint version ID JsonObject
     *
     * @param blueprintId
     * @param versionId
     * @return Id of the blueprint version formatted in a JsonObject.
     */
    @Deprecated
    public static JsonObject buildBlueprintVersionId(String blueprintId, String versionId) {
        JsonObject blueprintVersionId = new JsonObject();
        blueprintVersionId.addProperty("blueprintId", blueprintId);
        blueprintVersionId.addProperty("versionId", versionId);

        return blueprintVersionId;
    }

    /***
     * Build signOff configuration ID JsonObject
     *
     * @param blueprintVersionId JsonObject containing the Id blueprint of version.
     * @param stepId The ID of the signOff step
     * @return Id of the signOff configuration formatted in a JsonObject.
     */
    @Deprecated
    public static JsonObject buildSignoffConfigurationId(JsonObject blueprintVersionId, String stepId) {
        JsonObject signoffConfigurationId = new JsonObject();
        signoffConfigurationId.add("blueprintVersionId", blueprintVersionId);
        signoffConfigurationId.addProperty("stepId", stepId);

        return signoffConfigurationId;
    }

    /**
     * Reads and parses a JSON object from a given file.
     *
     * @param file the file from which to load the JSON data
     * @return an instance of {@link JsonObject} loaded from file
     * @throws IOException
     */
    private static JsonObject loadJsonFromFile(File file) throws IOException {
        return JSON.parse(readFile(file), JsonObject.class);
    }

    /**
     * Reads the contents of a file using the platform default charset
     * @param file the file to read
     * @return contents of the file
     * @throws IOException
     */
    private static String readFile(File file) throws IOException {
        // No charset is passed, so the platform default charset is used to decode the file.
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Deprecated
    public static String buildRevisionObject(JdbcTemplate jdbcTemplate, long actionId, String revisionType, String entityType, long migrationTSMilli) {
        // A revision id is taken from history_revisions_seq on every call, even if the revision is
        // later discarded. user is null because the change comes from a migration rather than a
        // user.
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

    private static void genericUpsert(JdbcTemplate jdbcTemplate, long actionId, String table, String jsonCol, String jsonStr, String cond, List<Object> condArgs, String historyTable, String entityType, long migrationTSMilli) {
        // check if entity exists
        String select = String.format("SELECT 1 FROM %s WHERE %s", table, cond);
        String revisionType;

        // An existence check is followed by UPDATE or INSERT, and the choice sets the revision
        // type recorded in history: "UPDATE" or "ADD". The two steps are separate statements, so a
        // row inserted between them by another writer is not seen.
        if (entityExists(jdbcTemplate, select, condArgs.toArray())) { // the entity exists => this must be an UPDATE
            ArrayList<Object> args = new ArrayList<>();
            args.add(jsonStr);
            args.addAll(condArgs);
            // The JSON is bound first, and the condition arguments follow in the order of the '?'
            // marks in cond.
            jdbcTemplate.update(String.format("UPDATE %s SET %s=(?::jsonb) WHERE %s", table, jsonCol, cond), args.toArray());
            revisionType = "UPDATE";
        } else { // the entity doesn't exist => this must be an first-time INSERT
            // The insert only writes the JSON column. Key columns such as the blueprint or
            // artifact ids are not set here, so they are expected to come from the JSON itself.
            jdbcTemplate.update(String.format("INSERT INTO %s(%s) VALUES(?::jsonb)", table, jsonCol), jsonStr);
            revisionType = "ADD";
        }

        // insert line in history with Revision JSON object
        jdbcTemplate.update(String.format("INSERT INTO %s(_revision_json, %s) VALUES(?::jsonb, ?::jsonb)", historyTable, jsonCol),
                buildRevisionObject(jdbcTemplate, actionId, revisionType, entityType, migrationTSMilli), jsonStr);
    }

    private static boolean entityExists(JdbcTemplate jdbcTemplate, String sql, Object... args) {
        // The result is a list rather than queryForObject, so that zero matching rows gives an
        // empty list instead of an exception. More than one match still counts as existing.
        List<?> exists = jdbcTemplate.queryForList(sql, Object.class, args);

        return CollectionUtils.isNotEmpty(exists);
    }

    private static long newId(JdbcTemplate jdbcTemplate, String sequenceName) throws IOException {
        String nextvalQuery = String.format("SELECT nextval('%s')", sequenceName);
        Long newId = jdbcTemplate.queryForObject(nextvalQuery, Long.class);
        // A null sequence value is turned into a DataStoreIOException, so callers never receive a
        // null id.
        if (newId == null) {
            throw new DataStoreIOException("Cannot fetch new sequence id");
        }
        return newId;
    }

    @Deprecated
    public static long newRevisionId(JdbcTemplate jdbcTemplate) throws IOException {
        return newId(jdbcTemplate, "history_revisions_seq");
    }

    private static String generateUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Generates a new UUID string, trying to avoid the UUIDs already in the usedUUIDs set.
     * The generated UUID is added in the set, and returned.
     *
     * @param usedUUIDs a set containing the already used UUIDs
     * @return the generated UUID
     */
    @Deprecated
    public static String generateUUID(Set<String> usedUUIDs) {
        String uuid;

        // will not loop indefinitely
        int watchdog = 1000;
        // Collisions are retried at most 1000 times. If every attempt collides, the last generated
        // UUID is still added and returned, even though it is already in the set. The set is
        // modified in place.
        while (usedUUIDs.contains((uuid = generateUUID())) && watchdog > 0) {
            watchdog--;
        }

        // keep track of this new UUID
        usedUUIDs.add(uuid);
        return uuid;
    }

    /**
     * @param jdbcTemplate jdbc usage
     * @return minimum action timestamp in milliseconds timestamp
     */
    @Deprecated
    public static Long getMinActionTimestamp(JdbcTemplate jdbcTemplate) {
        // The earliest action is chosen by the history_action_timestamp column, but the value
        // returned is the "timestamp" field read from the JSON.
        List<Long> minTimestamps = jdbcTemplate.queryForList("SELECT history_action_json->>'timestamp' from history_actions ORDER BY history_action_timestamp ASC LIMIT 1", Long.class);
        // With no actions at all, 0 is returned. A fixup action is then stamped at epoch 0.
        long migrationTSMilli = 0L;
        if (minTimestamps.size() > 0) {
            migrationTSMilli = minTimestamps.get(0);
        }
        return migrationTSMilli;
    }

    private static JsonObject loadCustomPage(File file) throws IOException {
        return loadJsonFromFile(file); // there is no id logic here
    }

    /**
     * Creates a new custom page entity, or overwrites the existing one.
     * The new data is loaded from a file containing custom page JSON.
     *
     * Besides the new custom page is properly recorded in history.
     *
     * @param file the file from which to load the custom page JSON data
     * @param actionId id of migration action to link the revision to
     * @param migrationTSMilli the timestamp of the migration, to record it in custom pages history
     * @throws IOException
     */
    @Deprecated
    public static void upsertCustomPage(JdbcTemplate jdbcTemplate, File file, long actionId, long migrationTSMilli) throws IOException {
        JsonObject cp = loadCustomPage(file);
        genericUpsert(jdbcTemplate, actionId, "custom_pages", "custom_page_json",
                JSON.json(cp), "custom_page_id=?", Collections.singletonList(cp.get("id").getAsString()),
                "custom_pages_history", "CUSTOM_PAGE", migrationTSMilli);
    }

    @Deprecated
    public static void upsertGovernConfiguration(JdbcTemplate jdbcTemplate, JsonObject configuration, long actionId, long migrationTSMilli) throws IOException {
        // A configuration is identified by its "type" value, which is matched against
        // configuration_item_id.
        String confId = configuration.get("type").getAsString();
        String jsonConfiguration = JSON.json(configuration);

        String revisionType;
        // check if configuration exists
        String select = "SELECT 1 FROM govern_configuration WHERE configuration_item_id=?";
        if (entityExists(jdbcTemplate, select, confId)) { // this configuration exists => this is an update
            jdbcTemplate.update("UPDATE govern_configuration SET configuration_item_json=(?::jsonb) WHERE configuration_item_id=?", jsonConfiguration, confId);
            revisionType = "UPDATE";
        } else {
            jdbcTemplate.update("INSERT INTO govern_configuration(configuration_item_json) VALUES(?::jsonb)", jsonConfiguration);

            revisionType = "ADD";
        }

        jdbcTemplate.update("INSERT INTO govern_configuration_history(_revision_json, configuration_item_json) VALUES(?::jsonb, ?::jsonb)",
                buildRevisionObject(jdbcTemplate, actionId, revisionType, "GOVERN_CONFIGURATION", migrationTSMilli), jsonConfiguration);
    }

    /**
     * General purpose method. Used to batch-apply a function on all jsonb JsonObjects stored in the given table and
     * jsonb column.
     * The select uses the "FOR UPDATE" modifier to make sure the selected rows won't be modified
     * by another transaction.
     *
     * @param table the table to query
     * @param idExpr a boolean SQL expression uniquely identifying the selected rows (ex. "artifact_id=?")
     * @param jsonColumn the jsonb column to select-from / update-to
     * @param idExprArgsGetterAfterModification a function to apply to each parsed JsonObject to get the values for the idExpr's args
     * @param objectModifier the modifier to apply on each object
     * @throws IOException
     */
    @Deprecated
    public static void migrateObjects(JdbcTemplate jdbcTemplate, String table, String idExpr, String jsonColumn,
                               Function<JsonObject, List<String>> idExprArgsGetterAfterModification,
                               Function<JsonObject, JsonObject> objectModifier) throws IOException {
        // FOR UPDATE locks every selected row until the surrounding transaction ends. Without a
        // transaction, the lock is released when the select statement ends.
        String sqlSelectAll = String.format("SELECT %s FROM %s FOR UPDATE", jsonColumn, table);
        // The table, column and idExpr values are formatted directly into the SQL. Only the JSON
        // and the id values go through bind parameters.
        String sqlUpdate = String.format("UPDATE %s SET %s = (?)::jsonb WHERE %s", table, jsonColumn, idExpr);

        try (Stream<JsonObject> selectStream = jdbcTemplate.queryForStream(sqlSelectAll,
                (rs, rowNum) -> JSON.parse(rs.getString(jsonColumn), JsonObject.class)
        )) {
            Iterator<JsonObject> selectIterator = selectStream
                    .map(objectModifier)
                    .iterator();

            // Rows are grouped BATCH_SIZE at a time, so each batchUpdate call sends one JDBC batch.
            // The stream is consumed lazily, so the modifier only runs on rows as each group is
            // pulled.
            Iterators.partition(selectIterator, BATCH_SIZE).forEachRemaining(
                    listToUpdate -> jdbcTemplate.batchUpdate(sqlUpdate, listToUpdate, BATCH_SIZE,
                            (ps, toUpdate) -> {
                                ps.setString(1, JSON.json(toUpdate));

                                // The id values are read from the object after the modifier has
                                // run. A modifier that rewrites the id fields therefore targets
                                // the new id, and the update matches no row if that id is not
                                // stored yet. Parameter 1 is the JSON, so id arguments start at
                                // index 2, in the order of the '?' marks in idExpr.
                                List<String> idExprArgs = idExprArgsGetterAfterModification.apply(toUpdate);
                                for (int i = 0; i < idExprArgs.size(); i++) {
                                    ps.setString(2 + i, idExprArgs.get(i));
                                }
                            }
                    )
            );
        } catch (DataAccessException ex) {
            throw new IOException("Cannot reach Govern Database, verify the connection settings", ex);
        }
    }

    /**
     * General purpose method. Used to batch-apply a function on all jsonb JsonObjects stored in the given history
     * table, in the given jsonb column.
     * The select uses the "FOR UPDATE" modifier to make sure the selected rows
     * won't be modified by another transaction
     *
     * @param historyTable the table to query (entries must have a _revision_id column)
     * @param jsonColumn the jsonb column to select-from / update-to
     * @param objectModifier the modifier to apply on each object
     * @throws IOException
     */
    @Deprecated
    public static void migrateObjectsHistory(JdbcTemplate jdbcTemplate, String historyTable, String jsonColumn,
                                      Function<JsonObject, JsonObject> objectModifier) throws IOException {
        // _revision_id is selected next to the JSON so that each modified object is written back
        // to the same history row.
        String sqlSelectAllHistory = String.format("SELECT _revision_id, %s FROM %s FOR UPDATE", jsonColumn, historyTable);
        String sqlUpdateHistory = String.format("UPDATE %s SET %s = (?)::jsonb WHERE _revision_id = (?)", historyTable, jsonColumn);

        try (Stream<Pair<Long, JsonObject>> selectStream = jdbcTemplate.queryForStream(sqlSelectAllHistory,
                (rs, rowNum) -> Pair.of(rs.getLong("_revision_id"), JSON.parse(rs.getString(jsonColumn), JsonObject.class))
        )) {
            Iterator<Pair<Long, JsonObject>> selectIterator = selectStream
                    .map(p -> Pair.of(p.getLeft(), objectModifier.apply(p.getRight())))
                    .iterator();

            // Each history row is updated by its own _revision_id. The JSON is parameter 1 and the
            // revision id is parameter 2, matching sqlUpdateHistory.
            Iterators.partition(selectIterator, BATCH_SIZE).forEachRemaining(
                    listToUpdate -> jdbcTemplate.batchUpdate(sqlUpdateHistory, listToUpdate, BATCH_SIZE,
                            (ps, toUpdate) -> {
                                ps.setString(1, JSON.json(toUpdate.getRight()));
                                ps.setLong(2, toUpdate.getLeft());
                            }
                    )
            );
        } catch (DataAccessException ex) {
            throw new IOException("Cannot reach Govern Database, verify the connection settings", ex);
        }
    }

    /**
     * General purpose method. Used to fetch JsonObjects stored in the given table and jsonb column that match
     * the given where condition. If the where condition is not set, it selects all entities from the table
     *
     * @param table the table to query
     * @param jsonColumn the jsonb column to select
     * @param whereCond an optional where clause for the selection
     * @return stream of results
     */
    @Deprecated
    public static Stream<JsonObject> streamObjects(JdbcTemplate jdbcTemplate, String table, String jsonColumn, @Nullable String whereCond) throws IOException {
        // With a null whereCond, "1=1" is used so that the WHERE clause stays valid and every row
        // is selected. whereCond is inserted as raw SQL.
        String sqlSelectAll = String.format("SELECT %s FROM %s WHERE %s", jsonColumn, table, ObjectUtils.defaultIfNull(whereCond, "1=1"));

        // queryForStream returns an open stream backed by a connection and a result set. The
        // caller must close it, as fixArtifacts does with try-with-resources. Errors raised while
        // iterating later are not covered by this catch.
        try {
            return jdbcTemplate.queryForStream(sqlSelectAll,
                    (rs, rowNum) -> JSON.parse(rs.getString(jsonColumn), JsonObject.class)
            );
        } catch (DataAccessException ex) {
            throw new IOException("Cannot reach Govern Database, verify the connection settings", ex);
        }
    }

    /**
     * Parses and extracts "reference" view components from views.
     * Note that this function is using functions from {@link MigrationJsonUtils}
     *
     * @param views the "views" JSON object
     * @return the view components found in views that are Reference Fields
     */
    @Deprecated
    public static List<JsonObject> collectRefViewComponentsFromViews(JsonObject views) {
        ArrayList<JsonObject> refViewComponents = new ArrayList<>();
        for (String key : views.keySet()) {
            JsonObject view = MigrationJsonUtils.getObjectSubpath(views, key).orElse(null);
            if (view == null) {
                continue;
            }
            // A view with no "type", or with a type other than "card" or "row", adds nothing.
            String viewType = MigrationJsonUtils.getStringSubpath(view, "type").orElse(null);

            if (StringUtils.equals("card", viewType)) {
                MigrationJsonUtils.getObjectSubpath(view, "viewComponent")
                        .ifPresent(vc -> collectRefViewComponents(vc, refViewComponents));
            } else if (StringUtils.equals("row", viewType)) {
                // A row view without "viewComponents" is treated as an empty array.
                collectRefViewComponents(MigrationJsonUtils.getArraySubpath(view, "viewComponents").orElse(new JsonArray()), refViewComponents);
            }
        }
        return refViewComponents;
    }

    private static void collectRefViewComponents(JsonObject viewComponent,
                                                 ArrayList<JsonObject> collector) {
        String type = MigrationJsonUtils.getStringSubpath(viewComponent, "type").orElse(null);
        // Reference components are collected as they are, without looking inside them. Only
        // containers are searched recursively, through layout.viewComponents.
        if (StringUtils.equals("card-reference-field", type)) {
            collector.add(viewComponent);
        } else if (StringUtils.equals("table-reference-field", type)) {
            collector.add(viewComponent);
        } else if (StringUtils.equals("container", type)) {
            MigrationJsonUtils.getArraySubpath(viewComponent, "layout", "viewComponents")
                    .ifPresent(vcs -> collectRefViewComponents(vcs, collector));
        }
    }

    private static void collectRefViewComponents(JsonArray viewComponents,
                                                 ArrayList<JsonObject> collector) {
        viewComponents.forEach(vc -> {
            // Non-object entries in the array, such as primitives or nulls, are skipped.
            if(vc.isJsonObject()){
                collectRefViewComponents(vc.getAsJsonObject(), collector);
            }
        });
    }

}
