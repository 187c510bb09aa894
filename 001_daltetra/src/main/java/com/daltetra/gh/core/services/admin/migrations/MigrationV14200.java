/*
 * Brings stored governance data forward in two hooks that the base Migration class calls.
 * updateProvidedSystemObjects upserts the default blueprint version of the project and bundle
 * system blueprints from JSON files under the provided objects folder. It then deletes the
 * "hidden_in_governable_items_table" field from governed artifacts and from the hidden parent
 * models and projects of governed model versions, models and bundles. Those upserts and artifact
 * fixes are recorded under one migration action id that is created lazily and cached.
 * postRunSQLFiles rewrites auto-governance JSON in configuration and settings tables and their
 * history tables with plain JdbcTemplate updates that take no action id, and installs a default
 * Python script.
 */
package com.daltetra.gh.core.services.admin.migrations;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.gh.core.models.admin.MigrationFile;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV13300AndBeyond;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationJsonUtils;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.springframework.jdbc.core.JdbcTemplate;

public class MigrationV14200 extends Migration {

	/**
	 * Cached migration action id, null until the first getMigrationActionId call; every later call
	 * returns the same id, so all upserts and artifact fixes of this instance are recorded under a
	 * single action.
	 */
	private Long actionId;

	// Retrieves the action (and generate if not already existing) for migration creates, updates and deletes
	private Long getMigrationActionId(IDBMigrationDAO dbMigrationDAO, long migrationTS) throws IOException {
		// Only the first call creates the action, stamped with the timestamp passed at that time;
		// timestamps passed on later calls are ignored.
		if (actionId == null) {
			actionId = MigrationEntitiesUtilsBetweenV13300AndBeyond.createMigrationAction(dbMigrationDAO.getJdbcTemplate(), migrationTS);
		}
		return actionId;
	}

	@Override
	protected void updateProvidedSystemObjects(IDBMigrationDAO dbMigrationDAO, @Nullable File providedObjectsFolder) throws IOException {
		JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();
		long migrationTS = getMigrationTimestamp();
		long actionId = getMigrationActionId(dbMigrationDAO, migrationTS);

		MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "daltetra_project", "blueprint_version_default.json"),
				"bp.system.daltetra_project", "bv.system.default", actionId, migrationTS);
		MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "daltetra_bundle", "blueprint_version_default.json"),
				"bp.system.daltetra_bundle", "bv.system.default", actionId, migrationTS);

		// Hidden governed artifacts, plus the hidden parent models and projects of governed model versions, models and bundles
		String allArtifactIdsToUnHide = "WITH GOVERNED_ARTIFACT_IDS AS (\n" +
				"SELECT reference_relationship_artifact_id_from AS artifact_id\n" +
				"FROM reference_relationships\n" +
				"WHERE reference_relationship_json #>> '{\"relationshipData\", \"fieldId\"}' = 'governed_by'\n" +
				"),\n" +
				"\n" +
				"GOVERNED_BUT_HIDDEN AS (\n" +
				"SELECT artifact_id, artifact_blueprint_id, artifact_json\n" +
				"FROM artifacts\n" +
				"WHERE artifact_json #>> '{\"fields\", \"hidden_in_governable_items_table\"}' = 'true'\n" +
				"AND artifact_id IN (SELECT artifact_id from GOVERNED_ARTIFACT_IDS)\n" +
				"),\n" +
				"\n" +
				"BUNDLES_TO_UN_HIDE AS (\n" +
				"SELECT artifact_id\n" +
				"FROM GOVERNED_BUT_HIDDEN\n" +
				"WHERE artifact_blueprint_id = 'bp.system.daltetra_bundle'\n" +
				"),\n" +
				"\n" +
				"MODEL_VERSIONS_TO_UN_HIDE AS (\n" +
				"SELECT artifact_id\n" +
				"FROM GOVERNED_BUT_HIDDEN\n" +
				"WHERE artifact_blueprint_id = 'bp.system.daltetra_saved_model_version'\n" +
				"),\n" +
				"\n" +
				"MODELS_TO_UN_HIDE AS (\n" +
				"SELECT artifact_id\n" +
				"FROM GOVERNED_BUT_HIDDEN\n" +
				"WHERE artifact_blueprint_id = 'bp.system.daltetra_saved_model'\n" +
				"\n" +
				"UNION\n" +
				"\n" +
				"SELECT reference_relationship_artifact_id_to AS artifact_id\n" +
				"FROM reference_relationships\n" +
				"WHERE reference_relationship_artifact_id_from\n" +
				"IN (\n" +
				"    SELECT artifact_id\n" +
				"    FROM MODEL_VERSIONS_TO_UN_HIDE\n" +
				"   )\n" +
				"AND reference_relationship_json #>> '{\"relationshipData\", \"fieldId\"}' = 'daltetra_saved_model'\n" +
				"),\n" +
				"\n" +
				"PROJECTS_TO_UN_HIDE AS (\n" +
				"SELECT artifact_id\n" +
				"FROM GOVERNED_BUT_HIDDEN\n" +
				"WHERE artifact_blueprint_id = 'bp.system.daltetra_project'\n" +
				"\n" +
				"UNION\n" +
				"\n" +
				"SELECT reference_relationship_artifact_id_to AS artifact_id\n" +
				"FROM reference_relationships\n" +
				"WHERE reference_relationship_artifact_id_from\n" +
				"IN (\n" +
				"    SELECT artifact_id\n" +
				"    FROM MODELS_TO_UN_HIDE\n" +
				"   )\n" +
				"AND reference_relationship_json #>> '{\"relationshipData\", \"fieldId\"}' = 'daltetra_project'\n" +
				"\n" +
				"UNION\n" +
				"\n" +
				"SELECT reference_relationship_artifact_id_to AS artifact_id\n" +
				"FROM reference_relationships\n" +
				"WHERE reference_relationship_artifact_id_from\n" +
				"IN (\n" +
				"    SELECT artifact_id\n" +
				"    FROM BUNDLES_TO_UN_HIDE\n" +
				"   )\n" +
				"AND reference_relationship_json #>> '{\"relationshipData\", \"fieldId\"}' = 'daltetra_project'\n" +
				")\n" +
				"\n" +
				"\n" +
				"SELECT artifact_id FROM artifacts\n" +
				"WHERE artifact_json #>> '{\"fields\", \"hidden_in_governable_items_table\"}' = 'true'\n" +
				"AND artifact_id IN (\n" +
				"SELECT artifact_id FROM PROJECTS_TO_UN_HIDE\n" +
				"UNION\n" +
				"SELECT artifact_id FROM MODELS_TO_UN_HIDE\n" +
				"UNION\n" +
				"SELECT artifact_id FROM MODEL_VERSIONS_TO_UN_HIDE\n" +
				"UNION\n" +
				"SELECT artifact_id FROM BUNDLES_TO_UN_HIDE\n" +
				")\n";

		// The WHERE condition wraps the CTE query as a subquery. A governed artifact is the "from"
		// side of a reference with fieldId governed_by. Models to unhide are hidden governed
		// models plus the daltetra_saved_model targets of hidden governed model versions. Projects
		// to unhide are hidden governed projects plus the daltetra_project targets of those models
		// and of hidden governed bundles. For example, a hidden governed version V pointing to
		// model M pointing to project P yields V, M and P, even if M and P are not governed. The
		// outer SELECT keeps only artifacts whose flag still reads 'true'. Each match is passed
		// through removeHidden.
		MigrationEntitiesUtilsBetweenV13300AndBeyond.fixArtifacts(dbMigrationDAO,
				"artifact_id IN (" + allArtifactIdsToUnHide + ")",
				MigrationV14200::removeHidden,
				actionId, migrationTS);
	}

	/**
	 * Mutates and returns the same object. When there is no "fields" object the input comes back
	 * unchanged, and only the one key is removed, so all other fields keep their values.
	 */
	private static JsonObject removeHidden(JsonObject input) {
		Optional<JsonObject> fields = MigrationJsonUtils.getObjectSubpath(input, "fields");
		fields.ifPresent(fieldsJsonObject -> fieldsJsonObject.remove("hidden_in_governable_items_table"));
		return input;
	}

	@Override
	protected void postRunSQLFiles(IDBMigrationDAO dbMigrationDAO, List<MigrationFile> migrationFiles) throws IOException {
		// Runs each rewrite on the live table and on its history table. The status-to-action
		// conversion and the script insertion write different keys
		// (instanceAutoGovernanceConfiguration versus script) of the same JSON, so they do not
		// overwrite each other.
		updateInstanceAutoGovernanceConfiguration(dbMigrationDAO.getJdbcTemplate(), "govern_configuration");
		updateInstanceAutoGovernanceConfiguration(dbMigrationDAO.getJdbcTemplate(), "govern_configuration_history");
		updateArtifactAutoGovernanceConfiguration(dbMigrationDAO.getJdbcTemplate(), "artifact_governance_settings");
		updateArtifactAutoGovernanceConfiguration(dbMigrationDAO.getJdbcTemplate(), "artifact_governance_settings_history");
		addScriptToInstanceAutoGovernanceConfiguration(dbMigrationDAO.getJdbcTemplate(), "govern_configuration");
		addScriptToInstanceAutoGovernanceConfiguration(dbMigrationDAO.getJdbcTemplate(), "govern_configuration_history");
	}

	/**
	 * Touches only the 'default-autogovern' row, and only when its JSON has the
	 * instanceAutoGovernanceConfiguration key. jsonb_set replaces that sub-object with the rebuilt
	 * one from a scalar subquery correlated to the updated row. The table name is formatted
	 * straight into the SQL.
	 */
	private static void updateInstanceAutoGovernanceConfiguration(JdbcTemplate jdbcTemplate, String tableName) {
		jdbcTemplate.update(String.format("UPDATE %s\n" +
				"SET CONFIGURATION_ITEM_JSON = JSONB_SET(\n" +
				"  CONFIGURATION_ITEM_JSON,\n" +
				"  '{instanceAutoGovernanceConfiguration}',\n" +
				"  (%s)\n" +
				")\n" +
				"WHERE CONFIGURATION_ITEM_ID = 'default-autogovern' AND CONFIGURATION_ITEM_JSON ? 'instanceAutoGovernanceConfiguration';", tableName, generateAutoGovernanceConfigurationJson("CONFIGURATION_ITEM_JSON -> 'instanceAutoGovernanceConfiguration'")));
	}

	/**
	 * Has no WHERE clause, so every row of the table gets its whole settings column replaced by
	 * the rebuilt object. A NULL column produces no jsonb_each rows, so the aggregate is NULL and
	 * COALESCE stores '{}'.
	 */
	private static void updateArtifactAutoGovernanceConfiguration(JdbcTemplate jdbcTemplate, String tableName) {
		jdbcTemplate.update(String.format("UPDATE %s\n" +
				"SET ARTIFACT_GOVERNANCE_SETTINGS_JSON = (%s);", tableName, generateAutoGovernanceConfigurationJson("ARTIFACT_GOVERNANCE_SETTINGS_JSON")));
	}

	/**
	 * Returns a scalar subquery, not a value. jsonPath is pasted in as an SQL expression that must
	 * evaluate, in the row being updated, to a JSON object. Each top-level entry that is an object
	 * with a "status" key loses "status" and gains "action": DISABLED becomes DO_NOTHING, ENABLED
	 * becomes GOVERN, and any other status value is copied as is. Entries without status, or that
	 * are not objects, pass through unchanged. Example:
	 * {"models":{"status":"ENABLED","x":1},"on":true} becomes
	 * {"models":{"x":1,"action":"GOVERN"},"on":true}. Because the right side of || wins, a
	 * pre-existing "action" is overwritten.
	 */
	private static String generateAutoGovernanceConfigurationJson(String jsonPath) {
		return String.format("SELECT COALESCE(JSONB_OBJECT_AGG(\n" +
				"    key,\n" +
				"    CASE\n" +
				"      WHEN jsonb_typeof(value) = 'object' AND value ? 'status' AND value ->> 'status' = 'DISABLED' THEN\n" +
				"        (value - 'status') || '{\"action\":\"DO_NOTHING\"}'::jsonb\n" +
				"      WHEN jsonb_typeof(value) = 'object' AND value ? 'status' AND value ->> 'status' = 'ENABLED' THEN\n" +
				"        (value - 'status') || '{\"action\":\"GOVERN\"}'::jsonb\n" +
				"      WHEN jsonb_typeof(value) = 'object' AND value ? 'status' THEN\n" +
				"        (value - 'status') || jsonb_build_object('action', value -> 'status')\n" +
				"      ELSE\n" +
				"        value\n" +
				"    END\n" +
				"  ), '{}'::jsonb) FROM jsonb_each(%s) AS conf(key, value)", jsonPath);
	}

	/**
	 * Sets the top-level "script" key of the 'default-autogovern' row to the script as a JSON
	 * string. jsonb_set adds the key when it is missing and overwrites it when present. The script
	 * is concatenated into a single-quoted SQL literal before String.format runs, so the script
	 * text must contain no single quote and no '%'; either would break the statement or the
	 * formatting.
	 */
	private static void addScriptToInstanceAutoGovernanceConfiguration(JdbcTemplate jdbcTemplate, String tableName) {
		jdbcTemplate.update(String.format("UPDATE %s\n" +
				"SET configuration_item_json = jsonb_set(\n" +
				"configuration_item_json,\n" +
				"'{script}',\n" +
				"to_jsonb('" + getDefaultScript() + "'::text))\n" +
				"WHERE configuration_item_id = 'default-autogovern'", tableName));
	}

	/**
	 * The Python default sets the handler's action to DO_NOTHING. Every other line is a
	 * commented-out example of the handler API, so installing it changes no governance decision by
	 * itself.
	 */
	private static String getDefaultScript() {
		return "from govern.core.autogovernance_handler import get_autogovernance_handler\n" +
				"\n" +
				"handler = get_autogovernance_handler()\n" +
				"handler.script_output.action= \"DO_NOTHING\"\n" +
				"\n" +
				"\n" +
				"### -------------------------------\n" +
				"### Using logging to debug this script\n" +
				"### You can use the logger instance to log info that will be printed in the governserver.log files\n" +
				"\n" +
				"# import logging\n" +
				"# logging.basicConfig(level=logging.INFO)\n" +
				"# logger = logging.getLogger(__name__)\n" +
				"# logger.warning(\"here is a warning\")\n" +
				"# logger.info(\"here an info message\")\n" +
				"\n" +
				"\n" +
				"### -------------------------------\n" +
				"### Get the current artifact:\n" +
				"\n" +
				"# artifact = handler.enrichedArtifact.artifact\n" +
				"\n" +
				"### Get the artifact id:\n" +
				"\n" +
				"# artifact.id\n" +
				"\n" +
				"### To get a field given its ID:\n" +
				"\n" +
				"# artifact.fields.get(\"fieldId\")\n" +
				"\n" +
				"\n" +
				"### -------------------------------\n" +
				"### To mark the execution of the hook as failed and prevent the action:\n" +
				"\n" +
				"# handler.status = \"ERROR\"\n" +
				"# handler.message = \"The reason why the script failed\"\n" +
				"\n" +
				"\n" +
				"### -------------------------------\n" +
				"### To specify the script configuration you want to apply to the current artifact.\n" +
				"\n" +
				"### in the case of automatically hiding an artifact\n" +
				"# handler.script_output.action= \"HIDE\"\n" +
				"# handler.script_output.status= \"AUTO\"\n" +
				"\n" +
				"### in the case of suggesting hiding an artifact\n" +
				"# handler.script_output.action= \"HIDE\"\n" +
				"# handler.script_output.status= \"SUGGESTED\"\n" +
				"\n" +
				"### in the case of automatically governing an artifact\n" +
				"# handler.script_output.action= \"GOVERN\"\n" +
				"# handler.script_output.blueprintVersionId= {\"blueprintId\": \"bp.system.govern_bundle\", \"versionId\": \"bv.system.default\"}\n" +
				"# handler.script_output.status= \"AUTO\"\n" +
				"\n" +
				"### in the case of suggesting governing an artifact\n" +
				"# handler.script_output.action= \"GOVERN\"\n" +
				"# handler.script_output.blueprintVersionId= {\"blueprintId\": \"bp.system.govern_bundle\", \"versionId\": \"bv.system.default\"}\n" +
				"# handler.script_output.status= \"SUGGESTED\"\n" +
				"\n" +
				"### in the case of a project with custom children configuration\n" +
				"# handler.script_output.childrenConfiguration = {\n" +
				"#     \"bundlesConfig\": {\n" +
				"#         \"action\": \"DO_NOTHING\",\n" +
				"#     },\n" +
				"#     \"modelsConfig\":  {\n" +
				"#         \"action\": \"GOVERN\",\n" +
				"#         \"status\": \"SUGGESTED\",\n" +
				"#         \"blueprintVersionId\": {\"blueprintId\": \"bp.system.govern_model\", \"versionId\": \"bv.system.default\"\n" +
				"#     },\n" +
				"#     \"modelVersionsConfig\": {\n" +
				"#         \"action\": \"HIDE\",\n" +
				"#         \"status\": \"SUGGESTED\"\n" +
				"#     },\n" +
				"# }\n" +
				"\n" +
				"### in the case of governing a project with existing project\n" +
				"# handler.script_output.projectExistingArtifactId= \"ar.922\"\n" +
				"\n" +
				"### in the case of governing a project with business initiative\n" +
				"# handler.script_output.projectBusinessInitiativeArtifactId= \"ar.692\"\n" +
				"\n" +
				"### in the case of a model with custom children configuration\n" +
				"# handler.script_output.childrenConfiguration = {\n" +
				"#     \"modelVersionsConfig\": {\n" +
				"#         \"action\": \"HIDE\",\n" +
				"#         \"status\": \"SUGGESTED\"\n" +
				"#     },\n" +
				"# }\n" +
				"\n" +
				"### in the case of prefilling a govern artifact\n" +
				"# handler.script_output.artifactPrefill.fields[\"fieldId\"] = \"myNewValue\"\n" +
				"\n" +
				"\n" +
				"### -------------------------------\n" +
				"### To use the public api:\n" +
				"### Warning: do not use any side-effect api calls (artifact create, save, delete) since this script might be run automatically multiple times\n" +
				"\n" +
				"# another_artifact = handler.client.get_artifact(\"ar.1773\")\n" +
				"# another_artifact_definition = another_artifact.get_definition().get_raw()\n" +
				"# another_artifact_current_step = another_artifact_definition.get(\"status\", {}).get(\"stepId\")\n" +
				"# another_artifact_signoff = another_artifact.get_signoff(another_artifact_current_step)\n" +
				"# another_artifact_signoff_status = another_artifact_signoff.get_definition().get_raw().get(\"status\")";
	}
}
