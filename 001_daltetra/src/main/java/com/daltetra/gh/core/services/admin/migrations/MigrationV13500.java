/*
 * Seeds the default system blueprint versions from JSON files, then adds a "workflow" object with
 * per-step statuses to every live and historical artifact, and finally moves an auto-governance
 * configuration key in two configuration tables. Both artifact passes follow the same path: first
 * load blueprint version step lists into a cache field, then run a per-row callback through the
 * shared migration utilities that reads that cache. The live pass uses each blueprint version's
 * current steps, and the history pass uses the steps in force at the history row's revision
 * timestamp. Both passes call buildWorkflowSteps, which marks steps before the artifact's current
 * step as finished and later steps as not started.
 */
package com.daltetra.gh.core.services.admin.migrations;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.admin.MigrationFile;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV13300AndBeyond;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationJsonUtils;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.springframework.jdbc.core.JdbcTemplate;

public class MigrationV13500 extends Migration {

    /**
     * Each id names a subfolder of the provided objects folder holding
     * blueprint_version_default.json, and is upserted as blueprint "bp.system." plus the id with
     * version "bv.system.default".
     */
    private static final String[] BPV_BLUEPRINT_IDS = new String[]{
            "daltetra_project",
            "daltetra_dataset",
            "daltetra_saved_model",
            "daltetra_retrievable_knowledge"};
    /**
     * Step ids per blueprint version, in definition order; migrateArtifactsWorkflow assigns it
     * before any artifact is transformed, so migrateArtifact must not run before that.
     */
    private Map<BlueprintVersionId, List<String>> bpvWorkflowCache;
    /**
     * Assigned by migrateArtifactWorkflowHistory before history rows are transformed;
     * migrateArtifactHistory reads it.
     */
    private HistoryCache bpvHistoryCache;
    /**
     * Memoized migration action id, so a single migration action row is created per instance of
     * this migration.
     */
    private Long actionId;

    /**
     * The first call creates the action with the given timestamp; later calls return the stored id
     * and ignore migrationTS.
     */
    private Long getMigrationActionId(IDBMigrationDAO dbMigrationDAO, long migrationTS) throws IOException {
        if (actionId == null) {
            actionId = MigrationEntitiesUtilsBetweenV13300AndBeyond.createMigrationAction(dbMigrationDAO.getJdbcTemplate(),
                    migrationTS);
        }
        return actionId;
    }

    @Override
    protected void updateProvidedSystemObjects(IDBMigrationDAO dbMigrationDAO, @Nullable File providedObjectsFolder) throws IOException {
        // Without a folder nothing is upserted and no migration action is created.
        if (providedObjectsFolder == null) {
            return;
        }
        JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();
        long migrationTS = getMigrationTimestamp();
        long actionId = getMigrationActionId(dbMigrationDAO, migrationTS);

        // For example "daltetra_dataset" reads
        // folder/daltetra_dataset/blueprint_version_default.json and upserts it as
        // "bp.system.daltetra_dataset".
        for (String bpvBlueprintId : BPV_BLUEPRINT_IDS) {
            MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertBlueprintVersion(jdbcTemplate,
                    DKUFileUtils.build(providedObjectsFolder, bpvBlueprintId, "blueprint_version_default.json"),
                    "bp.system." + bpvBlueprintId,
                    "bv.system.default",
                    actionId, migrationTS);
        }
    }

    @Override
    protected void postRunSQLFiles(IDBMigrationDAO dbMigrationDAO, List<MigrationFile> migrationFiles) throws IOException {
        // Each artifact pass builds its own cache before transforming rows; the configuration
        // updates that follow are plain SQL and use neither cache.
        migrateArtifactsWorkflow(dbMigrationDAO);
        migrateArtifactWorkflowHistory(dbMigrationDAO);

        updateInstanceAutoGovernanceConfiguration(dbMigrationDAO.getJdbcTemplate(), "govern_configuration");
        updateInstanceAutoGovernanceConfiguration(dbMigrationDAO.getJdbcTemplate(), "govern_configuration_history");
    }

    private void migrateArtifactsWorkflow(IDBMigrationDAO dbMigrationDAO) throws IOException {
        bpvWorkflowCache = getBPVWorkflowCache(dbMigrationDAO);
        // Rows of "artifacts" are rewritten in their "artifact_json" column and matched back by
        // "artifact_id=?", using the JSON "id" as key (null when absent); migrateArtifact produces
        // the new JSON.
        MigrationEntitiesUtilsBetweenV13300AndBeyond.migrateObjectsStructure(dbMigrationDAO.getJdbcTemplate(),
                "artifacts",
                "artifact_id=?",
                "artifact_json",
                null,
                null,
                artifact -> Collections.singletonList(MigrationJsonUtils.getStringSubpath(artifact, "id").orElse(null)),
                this::migrateArtifact);
    }

    private JsonObject migrateArtifact(JsonObject jsonObject) {
        // Unlike the history path, the ids are read without defaults, so each live artifact is
        // expected to carry blueprintVersionId.blueprintId and blueprintVersionId.versionId.
        BlueprintVersionId blueprintVersionId = BlueprintVersionId.build(jsonObject.getAsJsonObject("blueprintVersionId").get("blueprintId").getAsString(),
                jsonObject.getAsJsonObject("blueprintVersionId").get("versionId").getAsString());
        // Null when no blueprint_versions row matched; buildWorkflowSteps then returns empty
        // steps.
        List<String> stepsDefinitions = bpvWorkflowCache.get(blueprintVersionId);
        JsonObject workflow = new JsonObject();
        JsonObject workflowSteps = buildWorkflowSteps(jsonObject, stepsDefinitions);
        workflow.add("steps", workflowSteps);
        // Gson's add replaces an existing "workflow" member, so the artifact ends up with exactly
        // the rebuilt workflow.
        jsonObject.add("workflow", workflow);
        return jsonObject;
    }

    /**
     * Returns an object keyed by step id. It is empty when the step list is null or empty, or when
     * the artifact has no status or no status.stepId.
     */
    private JsonObject buildWorkflowSteps(JsonObject artifact, @Nullable List<String> blueprintVersionWorkflowSteps){
        JsonObject workflowSteps = new JsonObject();
        if (blueprintVersionWorkflowSteps == null || blueprintVersionWorkflowSteps.isEmpty()) {
            return workflowSteps;
        }
        JsonObject status = artifact.getAsJsonObject("status");
        if (status == null) {
            return workflowSteps;
        }
        JsonElement stepIdElement = status.get("stepId");
        if (stepIdElement == null) {
            return workflowSteps;
        }
        String stepId = stepIdElement.getAsString();

        // Example: steps [a, b, c] with stepId b give a FINISHED, b ONGOING, c NOT_STARTED; a
        // stepId not in the list leaves every step FINISHED. All steps are visible.
        boolean ongoingFound = false;
        for (String stepDefinition : blueprintVersionWorkflowSteps) {
            JsonObject stepObject = new JsonObject();
            // we force a default workflow:
            //    - the steps before the current step are finished and visible
            //    - the current step is ongoing and visible
            //    - the steps after the current step are not started and visible
            if (ongoingFound) {
                stepObject.addProperty("status", "NOT_STARTED");
                stepObject.addProperty("visible", true);
                // A repeated step id overwrites the earlier entry for that key.
                workflowSteps.add(stepDefinition, stepObject);
                continue;
            }
            if (stepDefinition.equals(stepId)) {
                stepObject.addProperty("status", "ONGOING");
                stepObject.addProperty("visible", true);
                workflowSteps.add(stepDefinition, stepObject);
                ongoingFound = true;
                continue;
            }
            stepObject.addProperty("status", "FINISHED");
            stepObject.addProperty("visible", true);
            workflowSteps.add(stepDefinition, stepObject);
        }
        return workflowSteps;
    }

    /**
     * Every row of blueprint_versions is read; the id parts default to "" when missing, a missing
     * workflowDefinition or stepDefinitions gives an empty list, and a later row with the same id
     * replaces an earlier one.
     */
    private Map<BlueprintVersionId, List<String>> getBPVWorkflowCache(IDBMigrationDAO dbMigrationDAO) {
        Map<BlueprintVersionId, List<String>> workflowDefinitionCache = new HashMap<>();
        String sqlSelectAll = "SELECT * FROM blueprint_versions";
        // try-with-resources closes the query stream, which releases the underlying result set
        // once all rows are read.
        try (Stream<JsonObject> bpvs = dbMigrationDAO.getJdbcTemplate().queryForStream(
                sqlSelectAll,
                (rs, rowNum) -> JSON.parse(rs.getString("blueprint_version_json"), JsonObject.class))) {
            bpvs.forEach(bpv -> {
                BlueprintVersionId blueprintVersionId = BlueprintVersionId.build(
                        MigrationJsonUtils.getStringSubpath(bpv, "id", "blueprintId").orElse(""),
                        MigrationJsonUtils.getStringSubpath(bpv, "id", "versionId").orElse(""));
                List<String> steps = new ArrayList<>();
                JsonObject workflowDefinition = bpv.getAsJsonObject("workflowDefinition");
                if (workflowDefinition != null) {
                    JsonArray stepDefinitions = workflowDefinition.getAsJsonArray("stepDefinitions");
                    if (stepDefinitions != null) {
                        // Each step definition must be a JSON object with a string "id"; order in
                        // the array is preserved.
                        stepDefinitions.forEach(sd -> steps.add(sd.getAsJsonObject().get("id").getAsString()));
                    }
                }
                workflowDefinitionCache.put(blueprintVersionId, steps);
            });
        }
        return workflowDefinitionCache;
    }

    private void migrateArtifactWorkflowHistory(IDBMigrationDAO dbMigrationDAO) throws IOException {
        // The history utility hands each row's JSON together with its timestamp to
        // migrateArtifactHistory, which rewrites the "artifact_json" column of
        // "artifacts_history".
        bpvHistoryCache = getBPVHistoryWorkflowCache(dbMigrationDAO);
        MigrationEntitiesUtilsBetweenV13300AndBeyond.migrateObjectsStructureHistoryAtTimestamp(dbMigrationDAO.getJdbcTemplate(),
                "artifacts_history",
                "artifact_json",
                null,
                this::migrateArtifactHistory);
    }

    private JsonObject migrateArtifactHistory(MigrationEntitiesUtilsBetweenV13300AndBeyond.JSONObjectAtTimestamp jsonObjectAtTimestamp) {
        Timestamp timestamp = jsonObjectAtTimestamp.timestamp;
        JsonObject jsonObject = jsonObjectAtTimestamp.jsonObject;

        // Missing ids default to "", which matches only a blueprint version history row whose ids
        // were also missing.
        BlueprintVersionId blueprintVersionId = BlueprintVersionId.build(
                MigrationJsonUtils.getStringSubpath(jsonObject, "blueprintVersionId", "blueprintId").orElse(""),
                MigrationJsonUtils.getStringSubpath(jsonObject, "blueprintVersionId", "versionId").orElse(""));
        // Picks the blueprint version's step list as it stood at this artifact revision's
        // timestamp.
        List<String> workflowAtTimestamp = bpvHistoryCache.getWorkflowAtTimestamp(blueprintVersionId, timestamp);

        JsonObject workflowSteps = buildWorkflowSteps(jsonObject, workflowAtTimestamp);
        JsonObject workflow = new JsonObject();
        workflow.add("steps", workflowSteps);
        jsonObject.add("workflow", workflow);
        return jsonObject;
    }

    /**
     * Per blueprint version, maps each revision timestamp to the step ids defined at that
     * revision.
     */
    private static class HistoryCache {

        Map<BlueprintVersionId, TreeMap<Timestamp, List<String>>> cache;

        static HistoryCache build(Map<BlueprintVersionId, TreeMap<Timestamp, List<String>>> cache) {
            HistoryCache historyCache = new HistoryCache();
            historyCache.cache = cache;

            return historyCache;
        }

        @Nullable
        List<String> getWorkflowAtTimestamp(BlueprintVersionId blueprintVersionId, Timestamp timestamp) {
            TreeMap<Timestamp, List<String>> versionsAtTimestamp = cache.get(blueprintVersionId);
            if (versionsAtTimestamp == null) {
                return null;
            }
            // we need to get the version "equal or **before**" the given timestamp, which must be naturally ordered
            // thanks to the TreeMap
            Timestamp closestTimestamp = versionsAtTimestamp.floorKey(timestamp);
            if (closestTimestamp == null){
                return null;
            }
            return versionsAtTimestamp.get(closestTimestamp);
        }
    }

    private HistoryCache getBPVHistoryWorkflowCache(IDBMigrationDAO dbMigrationDAO) {
        Map<BlueprintVersionId, TreeMap<Timestamp, List<String>>> cache = new HashMap<>();
        String sqlSelectAll = "SELECT * FROM blueprint_versions_history";
        try (Stream<MigrationEntitiesUtilsBetweenV13300AndBeyond.JSONObjectAtTimestamp> bpvs = dbMigrationDAO.getJdbcTemplate().queryForStream(
                sqlSelectAll,
                (rs, rowNum) -> MigrationEntitiesUtilsBetweenV13300AndBeyond.JSONObjectAtTimestamp.build(
                        JSON.parse(rs.getString("blueprint_version_json"), JsonObject.class),
                        rs.getTimestamp("_revision_timestamp")))) {
            bpvs.forEach(bpv -> {
                BlueprintVersionId blueprintVersionId = BlueprintVersionId.build(
                        MigrationJsonUtils.getStringSubpath(bpv.jsonObject, "id", "blueprintId").orElse(""),
                        MigrationJsonUtils.getStringSubpath(bpv.jsonObject, "id", "versionId").orElse(""));
                List<String> steps = new ArrayList<>();
                JsonObject workflowDefinition = bpv.jsonObject.getAsJsonObject("workflowDefinition");
                if (workflowDefinition != null) {
                    JsonArray stepDefinitions = workflowDefinition.getAsJsonArray("stepDefinitions");
                    if (stepDefinitions != null) {
                        stepDefinitions.forEach(sd -> steps.add(sd.getAsJsonObject().get("id").getAsString()));
                    }
                }
                // Revisions are grouped by blueprint version; two rows with the same id and
                // timestamp leave only the later one read.
                cache.computeIfAbsent(blueprintVersionId, bpvId -> new TreeMap<>())
                        .put(bpv.timestamp, steps);
            });
        }
        return HistoryCache.build(cache);
    }

    /**
     * In PostgreSQL jsonb, "-" drops the old key, "||" merges the old object with the added
     * fields, the right side winning on clashes, and jsonb_set stores the result under the new
     * key. Example: {"instanceConfiguration": {"x": 1}} becomes
     * {"instanceAutoGovernanceConfiguration": {"x": 1, "projectsConfig": {"status": "DISABLED"},
     * "type": "instance"}}. Only the row with id 'default-autogovern' is updated, and tableName is
     * formatted straight into the SQL, so it must be one of the table names passed above.
     */
    private static void updateInstanceAutoGovernanceConfiguration(JdbcTemplate jdbcTemplate, String tableName) {
        // Moves 'instanceConfiguration' to 'instanceAutoGovernanceConfiguration', with automatic governance
        // of projects left disabled.
        jdbcTemplate.update(String.format("UPDATE %s\n" +
                "SET configuration_item_json = jsonb_set(\n" +
                "configuration_item_json - 'instanceConfiguration',\n" +
                "'{instanceAutoGovernanceConfiguration}',\n" +
                "(configuration_item_json -> 'instanceConfiguration') ||\n" +
                "'{\"projectsConfig\": {\"status\": \"DISABLED\"}, \"type\": \"instance\"}'::jsonb)\n" +
                "WHERE configuration_item_id = 'default-autogovern'", tableName));
    }
}
