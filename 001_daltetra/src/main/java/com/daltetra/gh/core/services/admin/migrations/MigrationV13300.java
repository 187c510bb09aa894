package com.daltetra.gh.core.services.admin.migrations;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.admin.MigrationFile;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV13300AndBeyond;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationJsonUtils;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;
import com.google.common.collect.Iterators;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

public class MigrationV13300 extends Migration {

	/**
	 * Provided Blueprints Versions that need to change when the provided Blueprints get ingested
	 */
	private static final String[] BPV_BLUEPRINT_IDS =
			new String[] {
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
	 * Null until getMigrationActionId first runs; after that, postRunSQLFiles and
	 * updateProvidedSystemObjects reuse the same action on this instance.
	 */
	private Long actionId; // To avoid creating useless actions when we don't need to.

	/**
	 * Creates the action only on the first call; later calls return the cached id and ignore the
	 * migrationTS passed in.
	 */
	private Long getMigrationActionId(IDBMigrationDAO dbMigrationDAO, long migrationTS) throws IOException {
		if (actionId == null) {
			this.actionId = MigrationEntitiesUtilsBetweenV13300AndBeyond.createMigrationAction(dbMigrationDAO.getJdbcTemplate(), migrationTS);
		}
		return actionId;
	}

	@Override
	protected void preRunSQLFiles(IDBMigrationDAO dbMigrationDAO, List<MigrationFile> migrationFiles) throws IOException {
		// Both passes build their own RowViewsMappings, so the view ids chosen for the current
		// tables are not handed on to the history replay, which recomputes them per revision.
		viewsMigration(dbMigrationDAO);
		viewsHistoryMigration(dbMigrationDAO);
	}

	@Override
	protected void postRunSQLFiles(IDBMigrationDAO dbMigrationDAO, List<MigrationFile> migrationFiles) throws IOException {
		long migrationTS = getMigrationTimestamp();
		// Shares the action that updateProvidedSystemObjects may already have created on this
		// instance.
		long actionId = getMigrationActionId(dbMigrationDAO, migrationTS);
		migrateAutoConfiguredProject(dbMigrationDAO.getJdbcTemplate(), migrationTS, actionId);
	}

	/**
	 * Update all System Provided Blueprint Versions to the last default value provided in the resources.
	 */
	@Override
	protected void updateProvidedSystemObjects(IDBMigrationDAO dbMigrationDAO, @Nullable File providedObjectsFolder) throws IOException {
		final JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();
		long migrationTS = getMigrationTimestamp();
		// Each id X below is read from providedObjectsFolder/X/blueprint_version_default.json and
		// upserted as version bv.system.default of bp.system.X; for example "user" becomes
		// bp.system.user.
		long actionId = getMigrationActionId(dbMigrationDAO, migrationTS);
		// Create / Update Blueprint Versions
		for (String bpvBlueprintId : BPV_BLUEPRINT_IDS)
			MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, new String[] {bpvBlueprintId, "blueprint_version_default.json"}), "bp.system." + bpvBlueprintId, "bv.system.default", actionId, migrationTS);
		// Runs after the upserts and before the cleanup, so the cleanup compares artifacts against
		// the blueprint versions just written.
		migrateProjectDeployerInfraType(dbMigrationDAO, migrationTS, actionId);
		cleanBundlesAndModelVersionsArtifacts(dbMigrationDAO); // After provided updated systemProvided Objects to ensure that all unexisting fields are sorted out
	}

	private static void cleanBundlesAndModelVersionsArtifacts(IDBMigrationDAO dbMigrationDAO) throws IOException {
		// Only the daltetra_project field of bundle artifacts and the daltetra_saved_model field
		// of model version artifacts are checked.
		cleanArtifactsForUnexistingField(dbMigrationDAO, "bp.system.govern_bundle", "daltetra_project");
		cleanArtifactsForUnexistingField(dbMigrationDAO, "bp.system.govern_model_version", "daltetra_saved_model");
	}

	/**
	 * Uses PostgreSQL jsonb operators: "?" tests whether the fields object has the key, and "#-"
	 * deletes the path {fields, fieldID}. A field is removed only when the artifact carries it and
	 * the blueprint version it points to has no such fieldDefinition; blueprintId and fieldID are
	 * spliced straight into the SQL text.
	 */
	private static void cleanArtifactsForUnexistingField(IDBMigrationDAO dbMigrationDAO, String blueprintId, String fieldID) throws IOException {
		// Clean active artifacts
		String update = "WITH find_lines_needing_fix AS (\n"
				+ "   SELECT * \n"
				+ "   FROM artifacts\n"
				+ "   JOIN blueprint_versions ON (artifact_blueprint_id = blueprint_version_blueprint_id AND artifact_version_id = blueprint_version_version_id)\n"
				+ "   WHERE artifact_blueprint_id = '" + blueprintId + "'\n"
				+ "   AND artifact_json -> 'fields' ? '" + fieldID + "'\n"
				+ "   AND NOT (blueprint_version_json -> 'fieldDefinitions' ? '" + fieldID + "')\n"
				+ ")\n"
				+ "UPDATE artifacts\n"
				+ "SET artifact_json = find_lines_needing_fix.artifact_json #- '{fields, " + fieldID + "}'\n"
				+ "FROM find_lines_needing_fix\n"
				+ "WHERE artifacts.artifact_id = find_lines_needing_fix.artifact_id";
		// Active rows are checked against the artifact's current blueprint version row only.
		dbMigrationDAO.getJdbcTemplate().execute(update);

		// Clean history artifacts. We need to join with the behavior of blueprint histories
		String updateHistory = "WITH find_lines_needing_fix AS (\n"
				+ "    SELECT artifacts_history.*\n"
				+ "    FROM artifacts_history\n"
				+ "    LEFT JOIN LATERAL (\n"
				+ "        SELECT *\n"
				+ "        FROM blueprint_versions_history\n"
				+ "        WHERE blueprint_versions_history._revision_id IN (\n"
				+ "            SELECT DISTINCT ON (h.blueprint_version_blueprint_id, h.blueprint_version_version_id) h._revision_id\n"
				+ "            FROM blueprint_versions_history h\n"
				+ "            WHERE h._revision_timestamp <= artifacts_history._revision_timestamp\n"
				+ "            AND h.blueprint_version_blueprint_id = artifacts_history.artifact_blueprint_id\n"
				+ "            AND h.blueprint_version_version_id = artifacts_history.artifact_version_id\n"
				+ "            ORDER BY h.blueprint_version_blueprint_id, h.blueprint_version_version_id, h._revision_timestamp DESC, h._revision_id DESC\n"
				+ "        )\n"
				+ "        AND blueprint_versions_history._revision_json ->> 'operation' != 'DELETE'\n"
				+ "    ) blueprint_version_at_timestamp ON TRUE\n"
				+ "    WHERE artifacts_history.artifact_blueprint_id = '" + blueprintId + "'\n"
				+ "    AND artifacts_history.artifact_json -> 'fields' ? '" + fieldID + "'\n"
				+ "    AND blueprint_version_at_timestamp.blueprint_version_json IS NOT NULL\n"
				+ "    AND NOT (blueprint_version_at_timestamp.blueprint_version_json -> 'fieldDefinitions' ? '" + fieldID + "')\n"
				+ ")\n"
				+ "UPDATE artifacts_history\n"
				+ "SET artifact_json = find_lines_needing_fix.artifact_json #- '{fields, " + fieldID + "}'\n"
				+ "FROM find_lines_needing_fix\n"
				+ "WHERE artifacts_history._revision_id = find_lines_needing_fix._revision_id";

		dbMigrationDAO.getJdbcTemplate().execute(updateHistory);
	}

	private static void migrateProjectDeployerInfraType(IDBMigrationDAO dbMigrationDAO, long migrationTS, long actionId) throws IOException {
		// The filter string limits the rewrite to artifacts of the project deployer deployment and
		// infrastructure blueprints; addDeployerInfraType is the per-artifact transform.
		MigrationEntitiesUtilsBetweenV13300AndBeyond.fixArtifacts(dbMigrationDAO, "artifacts.artifact_blueprint_id = 'bp.system.project_deployer_deployment'  OR artifacts.artifact_blueprint_id = 'bp.system.project_deployer_infrastructure'", MigrationV13300::addDeployerInfraType, actionId, migrationTS);
	}

	/**
	 * Sets fields.type to AUTOMATION_NODE in place, replacing any value already there; an artifact
	 * with no fields object is returned unchanged.
	 */
	private static JsonObject addDeployerInfraType(JsonObject input) {
		Optional<JsonObject> fields = MigrationJsonUtils.getObjectSubpath(input, "fields");
		fields.ifPresent(fieldsJsonObject -> fieldsJsonObject.addProperty("type", "AUTOMATION_NODE"));
		return input;
	}

	private static void migrateAutoConfiguredProject(JdbcTemplate jdbcTemplate, long migrationTS, long actionId) {
		// Either side of the pair may be null, which turns that part of the configuration off.
		Pair<String, String> autoGovernBundlesModelVersionsTemplates = getDefaultAutoGovernBundlesAndModelVersionsTemplate(jdbcTemplate);
		addAutoGovernConfigForTheInstance(jdbcTemplate, migrationTS, actionId, autoGovernBundlesModelVersionsTemplates.getLeft(), autoGovernBundlesModelVersionsTemplates.getRight());
	}

	/** Return the auto-govern bundles template and the auto-govern model versions template of the instance, each only if exactly one is active */
	private static Pair<String, String> getDefaultAutoGovernBundlesAndModelVersionsTemplate(JdbcTemplate jdbcTemplate) {
		// HAVING COUNT(*) = 1 drops every blueprint with two or more ACTIVE traces, so min() only
		// ever sees a single version id. For example, two active bundle templates leave no bundle
		// row, and the bundle config ends up DISABLED.
		String sqlSelect = "SELECT blueprint_version_trace_blueprint_id as bp_id,\n"
				+ "min(blueprint_version_trace_version_id) as bpv_id\n"
				+ "FROM blueprint_version_traces\n"
				+ "WHERE\n"
				+ "blueprint_version_trace_json->>'status' = 'ACTIVE'\n"
				+ "and blueprint_version_trace_blueprint_id in ('bp.system.govern_bundle', 'bp.system.govern_model_version')\n"
				+ "GROUP BY blueprint_version_trace_blueprint_id\n"
				+ "HAVING COUNT(*) = 1";
		List<Map<String, Object>> rowResults = jdbcTemplate.queryForList(sqlSelect);
		String defaultBundlesTemplate = null;
		String defaultModelVersionsTemplate = null;
		for (Map<String, Object> row : rowResults) {
			String bpId = (String) row.get("bp_id");
			// Rows come back per blueprint in no fixed order, so each one is matched by its
			// blueprint id.
			if (bpId != null && bpId.equals("bp.system.govern_bundle")) {
				defaultBundlesTemplate = (String) row.get("bpv_id");
			} else if (bpId != null && bpId.equals("bp.system.govern_model_version")) {
				defaultModelVersionsTemplate = (String) row.get("bpv_id");
			}
		}
		return Pair.of(defaultBundlesTemplate, defaultModelVersionsTemplate);
	}

	private static void addAutoGovernConfigForTheInstance(JdbcTemplate jdbcTemplate, long migrationTS, long actionId, @Nullable String autoGovernBundlesTemplate, @Nullable String autoGovernModelVersionsTemplate) {
		String autoGovernSettings = buildInstanceJsonAutoGovernConfig(autoGovernBundlesTemplate, autoGovernModelVersionsTemplate);
		upsertInstanceAutoGovernConfig(jdbcTemplate, autoGovernSettings, actionId, migrationTS);
	}

	private static void upsertInstanceAutoGovernConfig(JdbcTemplate jdbcTemplate, String autoGovernSettingsJson, long actionId, long migrationTSMilli) {
		// The row is selected by configuration_item_id = 'default-autogovern', the one value given
		// for the "?" placeholder.
		MigrationEntitiesUtilsBetweenV13300AndBeyond.genericUpsert(jdbcTemplate, actionId, "govern_configuration", "configuration_item_json", autoGovernSettingsJson, "configuration_item_id=?", List.of("default-autogovern"), "govern_configuration_history", "GOVERN_CONFIGURATION", migrationTSMilli);
	}

	/**
	 * With bundles template "bv.a" and no model versions template, the output is
	 * {"type":"default-autogovern","instanceConfiguration":{"type":"project","bundlesConfig":{"status":"ENABLED","blueprintVersionId":{"blueprintId":"bp.system.govern_bundle","versionId":"bv.a"}},"modelsConfig":{"status":"DISABLED"},"modelVersionsConfig":{"status":"DISABLED"}}}.
	 * modelsConfig always gets a null version and so is always DISABLED.
	 */
	public static String buildInstanceJsonAutoGovernConfig(@Nullable String autoGovernBundlesTemplate, @Nullable String autoGovernModelVersionsTemplate) {
		JSON.JsonBuilder autoGovernConfigJsonBuilder = new JSON.JsonBuilder()
				.kv("type", "project")
				.kv("bundlesConfig", buildChildrenAutoGovernConfig("bp.system.govern_bundle", autoGovernBundlesTemplate))
				.kv("modelsConfig", buildChildrenAutoGovernConfig("", null))
				.kv("modelVersionsConfig", buildChildrenAutoGovernConfig("bp.system.govern_model_version", autoGovernModelVersionsTemplate));
		JSON.JsonBuilder instanceConfigJsonBuilder = new JSON.JsonBuilder()
				.kv("type", "default-autogovern")
				.kv("instanceConfiguration", autoGovernConfigJsonBuilder.get());
		return JSON.json(instanceConfigJsonBuilder.get());
	}

	/**
	 * blueprintId is written only when versionId is non-null, which is why the empty id passed for
	 * models never shows up in the output.
	 */
	private static JsonObject buildChildrenAutoGovernConfig(String blueprintId, @Nullable String versionId) {
		JSON.JsonBuilder autoConfigJsonBuilder = new JSON.JsonBuilder()
				.kv("status", versionId != null ? "ENABLED" : "DISABLED");
		if (versionId != null) {
			autoConfigJsonBuilder.kv("blueprintVersionId", new JSON.JsonBuilder().kv("blueprintId", blueprintId).kv("versionId", versionId).get());
		}
		return autoConfigJsonBuilder.get();
	}

	private static void viewsMigration(IDBMigrationDAO dbMigrationDAO) throws IOException {
		// Blueprint info is built from the current blueprint_versions table, since the timestamp
		// is null.
		Map<String, BlueprintInfo> bpMapping = getBlueprintInfo(dbMigrationDAO.getJdbcTemplate(), null);
		RowViewsMappings rowViewsMapping = new RowViewsMappings();
		// Within each blueprint, bv.system.default sorts before the other versions, so its
		// single-cell rows claim the plain row id first. A later version whose row "summary" holds
		// different cell content then finds "summary" taken and is given "summary_col1" (or the
		// next free suffix).
		String orderByClause = "blueprint_version_blueprint_id, CASE blueprint_version_version_id WHEN 'bv.system.default' THEN 0 ELSE 1 END, blueprint_version_version_id";
		try (Stream<JsonObject> queryStream = dbMigrationDAO.getJdbcTemplate()
				.queryForStream("SELECT blueprint_version_json FROM blueprint_versions ORDER BY " + orderByClause,
						(rs, rowNum) -> JSON.parse(rs.getString("blueprint_version_json"), JsonObject.class))
			) {
			// This pass keeps no results; it only fills rowViewsMapping in a fixed order. When the
			// pass below reruns migrateBpvViews on the same rows in the same order, every cell is
			// already recorded and keeps its id.
			queryStream.forEachOrdered(bpv -> migrateBpvViews(bpv, bpMapping, rowViewsMapping));
		} catch (DataAccessException e) {
			throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
		}

		MigrationEntitiesUtilsBetweenV13300AndBeyond.migrateObjectsStructure(dbMigrationDAO.getJdbcTemplate(), "blueprint_versions",
				"blueprint_version_blueprint_id=? AND blueprint_version_version_id=?",
				"blueprint_version_json",
				null,
				orderByClause,
				bpv -> Arrays.asList(MigrationJsonUtils.getStringSubpath(bpv, "id", "blueprintId").orElse(null), MigrationJsonUtils.getStringSubpath(bpv, "id", "versionId").orElse(null)),
				bpv -> migrateBpvViews(bpv, bpMapping, rowViewsMapping)
		);
		// Custom pages run last so their tables can be expanded with the ids recorded by both
		// blueprint version passes.
		MigrationEntitiesUtilsBetweenV13300AndBeyond.migrateObjectsStructure(dbMigrationDAO.getJdbcTemplate(), "custom_pages",
				"custom_page_id=?",
				"custom_page_json",
				null,
				null,
				cp -> Collections.singletonList(MigrationJsonUtils.getStringSubpath(cp, "id").orElse(null)),
				cp -> migrateCustomPageTables(cp, bpMapping, rowViewsMapping)
		);
	}

	/**
	 * Uses a fresh mapping, so ids are assigned from this one version alone and nothing is shared
	 * with other versions.
	 */
	public static JsonObject migrateBpvViews(JsonObject bpv, Map<String, BlueprintInfo> bpMapping) {
		return migrateBpvViews(bpv, bpMapping, new RowViewsMappings());
	}

	/**
	 * Replaces uiDefinition.views in place and returns the same object. A version with no
	 * uiDefinition or no views is returned unchanged, and a missing blueprint id is keyed as "".
	 */
	private static JsonObject migrateBpvViews(JsonObject bpv, Map<String, BlueprintInfo> bpMapping, RowViewsMappings rowViewsMapping) {
		MigrationJsonUtils.getObjectSubpath(bpv, "uiDefinition")
				.ifPresent(
				uiDefinition -> MigrationJsonUtils.getObjectSubpath(uiDefinition, "views")
						.ifPresent(views -> uiDefinition.add("views", migrateViews(views, MigrationJsonUtils.getStringSubpath(bpv, "id", "blueprintId").orElse(""), bpMapping, rowViewsMapping)))
				);
		return bpv;
	}

	/**
	 * Builds a new views object. A view that is not a row keeps its id and loses only its "type".
	 * Each cell of a row becomes a separate view holding that cell as its viewComponent, with the
	 * row's analysisDefinition. For example, row "metrics" labelled "Metrics" with cells "A" and
	 * "B" and no earlier mapping yields metrics_col1 "Metrics - A" and metrics_col2 "Metrics - B",
	 * unless those ids already exist in views.
	 */
	private static JsonObject migrateViews(JsonObject views, String bpId, Map<String, BlueprintInfo> bpMapping, RowViewsMappings rowViewsMapping) {
		RowViewsMapping viewMapping = rowViewsMapping.getMappingForBlueprintId(bpId);
		JsonObject newViews = new JsonObject();
		for (String id : views.keySet()) {
			MigrationJsonUtils.getObjectSubpath(views, id).ifPresent(view -> {
				String viewType = MigrationJsonUtils.getStringSubpath(view, "type").orElse("");

				if (Objects.equals(viewType, "row")) {
					ViewIdMapping migratedViewsMapping = viewMapping.getMappingForViewId(id);
					// A row with no cells still produces one view, holding an empty container.
					JsonArray viewComponents = MigrationJsonUtils.getArraySubpath(view, "viewComponents").orElse(new JsonArray());
					if (viewComponents.isEmpty()) {
						viewComponents.add(buildEmptyContainerViewComponent());
					}
					// cellId counts per row, so suffixes restart at _col1 for each row; it
					// advances past ids already used either in this version's views or in the
					// mapping.
					int cellId = 1;
					// One row becomes multiple views (one per cell) with a unique viewId
					for (JsonElement viewComponentRaw : viewComponents) {
						JsonObject viewComponent = viewComponentRaw.getAsJsonObject();
						JsonObject newView = new JsonObject();
						newView.add("viewComponent", viewComponent);
						newView.addProperty("description", MigrationJsonUtils.getStringSubpath(viewComponent, "description").orElse(""));
						String label = MigrationJsonUtils.getStringSubpath(view, "label").orElse("");
						// Label of a row is the column heading and its content (viewComponent) has no label
						// If the row has several columns, we want this information from the view component
						if (viewComponents.size() > 1) {
							label += " - " + MigrationJsonUtils.getStringSubpath(viewComponent, "label").orElse("");
						}
						newView.addProperty("label", label);
						MigrationJsonUtils.getObjectSubpath(view, "analysisDefinition").ifPresent(
							analysisDefinition -> newView.add("analysisDefinition", analysisDefinition));
						String newId;
						// Reuse the id already given to this view component, otherwise pick a free one and remember it
						if (migratedViewsMapping.hasViewComponent(viewComponent)) {
							newId = migratedViewsMapping.getIdForViewComponent(viewComponent).orElse("");
						} else {
							// Only a single-cell row whose own id is still free keeps the bare id.
							if (viewComponents.size() == 1 && !migratedViewsMapping.hasViewComponentForViewId(id)) {
								newId = id;
							} else {
								do {
									newId = id + "_col" + cellId;
									cellId++;
								} while (views.has(newId) || migratedViewsMapping.hasViewComponentForViewId(newId));
							}
							// Stores a copy because the live cell is rewritten in place below,
							// while later versions compare their unmigrated cells against what is
							// stored here.
							migratedViewsMapping.addView(newId, viewComponent.deepCopy());
						}
						newViews.add(newId, newView);
					}
				} else {
					view.remove("type");
					newViews.add(id, view);
				}
			});
		}
		// Migrate view components against new mapping
		newViews.entrySet().stream()
				.map(entry -> MigrationJsonUtils.getObjectSubpath(entry.getValue(), "viewComponent").orElse(new JsonObject()))
				.forEach(vc -> migrateViewComponent(vc, bpId, bpMapping, rowViewsMapping));
		return newViews;
	}

	/**
	 * Collects every blueprint id named in "blueprints" type search filters so the table can
	 * decide on a workflow column. A page without artifactTableSettings is returned unchanged.
	 */
	private static JsonObject migrateCustomPageTables(JsonObject cpSettings, Map<String, BlueprintInfo> bpMapping, RowViewsMappings rowViewsMapping) {
		MigrationJsonUtils.getObjectSubpath(cpSettings, "artifactTableSettings")
			.ifPresent(artifactTableSettings -> {
				// Fetch all blueprints from filters (possibly several)
				Set<String> blueprintsInTable = new HashSet<>();
				JsonArray artifactFilters = MigrationJsonUtils.getArraySubpath(cpSettings, "artifactSearchSettings", "artifactFilters").orElse(new JsonArray());
				for (JsonElement artifactFilter : artifactFilters) {
					if (MigrationJsonUtils.getStringSubpath(artifactFilter, "type").orElse("").equals("blueprints")) {
						JsonArray blueprintIdsJson = MigrationJsonUtils.getArraySubpath(artifactFilter, "blueprintIds").orElse(new JsonArray());
						for (JsonElement bpId : blueprintIdsJson) {
							blueprintsInTable.add(bpId.getAsString());
						}
					}
				}
				cpSettings.add("artifactTableSettings", migrateArtifactTableSettings(artifactTableSettings, blueprintsInTable, bpMapping, rowViewsMapping));
			});
		return cpSettings;
	}

	/**
	 * For table-reference-field, the candidate blueprints are those that bpMapping records for
	 * this component's field id; if the field is unknown the set is empty, so the workflow column
	 * is added. Containers are walked recursively through layout.viewComponents, and other types
	 * are left untouched. Changes are made in place; a table-reference component with no
	 * artifactTableSettings is processed on a detached object, so it stays as it was.
	 */
	private static JsonObject migrateViewComponent(JsonObject viewComponent, String bpId, Map<String, BlueprintInfo> bpMapping, RowViewsMappings rowViewsMapping) {
		String vcType = MigrationJsonUtils.getStringSubpath(viewComponent, "type").orElse("");
		if (vcType.equals("table-reference-field")) {
			JsonObject artifactTableSettings = MigrationJsonUtils.getObjectSubpath(viewComponent, "artifactTableSettings").orElse(new JsonObject());
			Set<String> blueprintsInTable = MigrationJsonUtils.getStringSubpath(viewComponent, "fieldId")
							.flatMap(fieldId ->
							Optional
							.ofNullable(bpMapping.get(bpId))
							.map(bpInfo -> bpInfo.referencedBlueprints.get(fieldId))
			).orElse(new HashSet<>());
			migrateArtifactTableSettings(artifactTableSettings, blueprintsInTable, bpMapping, rowViewsMapping);
		} else if (vcType.equals("container")) {
			MigrationJsonUtils.getArraySubpath(viewComponent, "layout", "viewComponents").orElse(new JsonArray())
			.forEach(subVc -> migrateViewComponent(subVc.getAsJsonObject(), bpId, bpMapping, rowViewsMapping));
		}
		return viewComponent;
	}

	/**
	 * Replaces blueprintIdViewIdPairs and allowRowEdit with an ordered artifactTableColumns array:
	 * a Name column, then an optional Workflow column, then one "views" column per resolved view
	 * id, then an edit-row column when allowRowEdit was true. Pairs with a blank blueprint or view
	 * id produce no column.
	 */
	private static JsonObject migrateArtifactTableSettings(JsonObject artifactTableSettings, Set<String> blueprintsInTable, Map<String, BlueprintInfo> bpMapping, RowViewsMappings rowViewsMapping) {
		JsonArray artifactTableColumns = new JsonArray();
		JsonObject nameColumn = new JsonObject();
		nameColumn.addProperty("type", "name");
		nameColumn.addProperty("label", "Name");
		artifactTableColumns.add(nameColumn);
		// Blueprints missing from bpMapping are ignored, so a non-empty set in which no blueprint
		// is known gives no workflow column.
		if (blueprintsInTable.isEmpty() || blueprintsInTable.stream()
				.map(bpMapping::get)
				.filter(Objects::nonNull)
				.anyMatch(bpInfo -> bpInfo.displayWorkflow)
			) {
			JsonObject workflowColumn = new JsonObject();
			workflowColumn.addProperty("type", "workflow");
			workflowColumn.addProperty("label", "Workflow");
			artifactTableColumns.add(workflowColumn);
		}
		JsonArray bpIdViewIdPairs = MigrationJsonUtils.getArraySubpath(artifactTableSettings, "blueprintIdViewIdPairs").orElse(new JsonArray());
		for (JsonElement pair : bpIdViewIdPairs) {
			String bpId = MigrationJsonUtils.getStringSubpath(pair.getAsJsonObject(), "blueprintId").orElse("");
			String viewId = MigrationJsonUtils.getStringSubpath(pair.getAsJsonObject(), "viewId").orElse("");
			if (StringUtils.isNotBlank(bpId) && StringUtils.isNotBlank(viewId)) {
				List<String> viewsToAdd = new ArrayList<>();
				// The lookup inserts empty mappings for ids not seen before, and those then report
				// no view ids.
				ViewIdMapping views = rowViewsMapping.getMappingForBlueprintId(bpId).getMappingForViewId(viewId);
				if (!views.getAllViewIds().isEmpty()) {
					// If we already know the viewIds to add, we simply use them
					viewsToAdd = new ArrayList<>(views.getAllViewIds());
				} else if (bpMapping.containsKey(bpId)) {
					// We add the viewIds we detected in the BPV for this bpId and viewId. We add them ordered, starting with the base viewId, then _col1, _col2, etc
					viewsToAdd = bpMapping.get(bpId).viewLabels.keySet().stream()
							.filter(id -> id.equals(viewId) || id.matches(viewId + "_col\\d+"))
							.sorted(Comparator.comparing(s -> {
								if (s.equals(viewId)) {
									return 0;
								}
								String[] splitArray = s.split("_col");
								return Integer.parseInt(splitArray[splitArray.length - 1]);
							}))
							.collect(Collectors.toList());
				}
				// If we have no information at all (e.g. pointing to a custom view), we add the base viewId
				if (viewsToAdd.isEmpty()) {
					viewsToAdd.add(viewId);
				}
				// If we added several viewIds, we need to create one column per viewId
				for (String newViewId : viewsToAdd) {
					JsonObject newColumn = new JsonObject();
					newColumn.addProperty("type", "views");
					String label;
					// If we have the view component in our mappings, we take the label from there, as in the case of a row, multiple views might be mapped to one
					// view component. So the same viewId might have different labels depending on the tab.
					Optional<JsonObject> newViewComponent = views.getViewComponentForViewId(newViewId);
					if (newViewComponent.isPresent()) {
						label = MigrationJsonUtils.getStringSubpath(newViewComponent.get(), "label").orElse("");
					} else {
						// Falls back to the label recorded in bpMapping, and to "" when there is
						// none.
						label = Optional.ofNullable(bpMapping.get(bpId))
								.map(bpInfo -> bpInfo.viewLabels.get(newViewId))
								.orElse("");
						// In the case of rows, we need only the viewComponent part of the label i.e. what comes after the first " - "
						if (viewsToAdd.size() > 1 && label.contains(" - ")) {
							label = label.split(" - ", 2)[1];
						}
					}
					newColumn.addProperty("label", label);
					JsonArray newColumnPairs = new JsonArray();
					JsonObject newPair = new JsonObject();
					newPair.addProperty("viewId", newViewId);
					newPair.addProperty("blueprintId", bpId);
					newColumnPairs.add(newPair);
					newColumn.add("blueprintIdViewIdPairs", newColumnPairs);
					artifactTableColumns.add(newColumn);
				}
			}
		}
		artifactTableSettings.remove("blueprintIdViewIdPairs");
		// Defaults to false when absent, and the key is removed either way.
		boolean allowRowEdit = MigrationJsonUtils.getUnboxedBooleanSubpath(artifactTableSettings, false, "allowRowEdit");
		artifactTableSettings.remove("allowRowEdit");
		if (allowRowEdit) {
			JsonObject editColumn = new JsonObject();
			editColumn.addProperty("type", "edit-row");
			editColumn.addProperty("label", "");
			artifactTableColumns.add(editColumn);
		}
		artifactTableSettings.add("artifactTableColumns", artifactTableColumns);
		return artifactTableSettings;
	}

	/**
	 * Replays blueprint version revisions in timestamp and id order, locking them with FOR UPDATE.
	 * At each revision that has views, it first migrates the custom page revisions since the
	 * previous such revision using the previous state. It then recomputes the blueprint info as of
	 * the new timestamp, updates the set of live versions, and rebuilds the view id mapping from
	 * that set. Any live version or tracked page whose output changes gets a new UPDATE revision,
	 * and the revision itself is rewritten.
	 */
	private static void viewsHistoryMigration(IDBMigrationDAO dbMigrationDAO) throws IOException {
		final JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();
		RowViewsMappings rowViewsMapping = new RowViewsMappings();
		BpvMappings bpvJsons = new BpvMappings();
		IdToJsonMapping<CustomPageJson> currentCustomPages = new IdToJsonMapping<>();
		Long previousTimestamp = null;
		Map<String, BlueprintInfo> bpMapping = null;
		logger.info("Migrating views in history tables. This might take some time...");
		long lastUpdateLogTime = System.nanoTime();
		// Counts all revisions, including those without views, so progress is an estimate; 250
		// rows read out of 1000 logs 25%.
		Long numberOfRevisions = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM blueprint_versions_history", Long.class);
		long currentRevision = 0;
		try (Stream<Pair<JsonObject, JsonObject>> queryStream = jdbcTemplate.queryForStream("SELECT _revision_json, blueprint_version_json FROM blueprint_versions_history ORDER BY _revision_timestamp, _revision_id FOR UPDATE",
				(rs, rowNum) -> Pair.of(JSON.parse(rs.getString("_revision_json"), JsonObject.class), JSON.parse(rs.getString("blueprint_version_json"), JsonObject.class)))) {
			Iterator<Pair<JsonObject, JsonObject>> it = queryStream.iterator();
			while (it.hasNext()) {
				currentRevision++;
				// Log every 5 seconds
				if (numberOfRevisions != null && System.nanoTime() - lastUpdateLogTime > 5_000_000_000L) {
					int progressPercentage = (int) ((double) currentRevision / numberOfRevisions * 100);
					logger.info("History migration : " + progressPercentage + "%");
					lastUpdateLogTime = System.nanoTime();
				}
				Pair<JsonObject, JsonObject> pair = it.next();

				try {
					// A revision missing any of these four values throws NoSuchElementException,
					// which the catch below turns into skipping the whole revision.
					Long revisionId = MigrationJsonUtils.getLongSubpath(pair.getLeft(), "id").orElseThrow();
					Long actionId = MigrationJsonUtils.getLongSubpath(pair.getLeft(), "actionId").orElseThrow();
					String operation = MigrationJsonUtils.getStringSubpath(pair.getLeft(), "operation").orElseThrow();
					Long currentTimestamp = MigrationJsonUtils.getLongSubpath(pair.getLeft(), "timestamp").orElseThrow();

					if(MigrationJsonUtils.getObjectSubpath(pair.getRight(), "uiDefinition", "views").isPresent()) {
						String blueprintId = MigrationJsonUtils.getStringSubpath(pair.getRight(), "id", "blueprintId").orElse("");
						String versionId = MigrationJsonUtils.getStringSubpath(pair.getRight(), "id", "versionId").orElse("");

						// Covers custom page revisions whose timestamps lie in the half-open range
						// from the previous timestamp up to the current one; previous 100 and
						// current 250 covers 100 through 249.
						if (previousTimestamp != null) {
							try {
								migrateInBetweenRevisionsOfCustomPages(jdbcTemplate, previousTimestamp, currentTimestamp, currentCustomPages, bpMapping, rowViewsMapping);
							} catch (IOException e) {
								// Wrapped so it is not swallowed by the NoSuchElementException
								// catch; the outer catch unwraps it back into an IOException.
								throw new UncheckedIOException(e);
							}
						}
						try {
							bpMapping = getBlueprintInfo(jdbcTemplate, currentTimestamp);
						} catch (IOException e) {
							throw new UncheckedIOException(e);
						}
						// A deleted version's revision receives its last migrated JSON, or a fresh
						// migration if it was never tracked. It is then dropped from the live set,
						// so its ids are free when the mapping is rebuilt.
						if (operation.equals("DELETE")) {
							// Reuse the last migrated json of the deleted version if there is one
							JsonObject migratedDeletedBpv = bpvJsons.hasMigratedBpv(blueprintId, versionId) ?
									bpvJsons.getBpv(blueprintId, versionId).migratedJson :
									migrateBpvViews(pair.getRight(), bpMapping, rowViewsMapping);
							updateBpvRevision(jdbcTemplate, revisionId, migratedDeletedBpv);
							bpvJsons.removeBpv(blueprintId, versionId);
						} else {
							// Replaces any tracked entry with a new BpvJson whose migration count
							// starts over, so this version is never counted as modified at the
							// next step; its own revision is rewritten below instead.
							bpvJsons.setBpv(blueprintId, versionId, pair.getRight());
						}
						// Ids are assigned again from the live versions only, in default-first
						// order, before any JSON is compared.
						rowViewsMapping = new RowViewsMappings();
						bpvJsons.emptyMigrateAll(bpMapping, rowViewsMapping);
						// Migrates every live version again, and inserts a revision carrying this
						// revision's action id and timestamp for each one whose output changed
						// since its previous migration.
						createNewRevisionsForAffectedJsons("blueprint_versions_history", "blueprint_version_json", "BLUEPRINT_VERSION", jdbcTemplate, actionId, currentTimestamp, bpvJsons, bpMapping, rowViewsMapping);
						if (!operation.equals("DELETE")) {
							updateBpvRevision(jdbcTemplate, revisionId, bpvJsons.getBpv(blueprintId, versionId).migratedJson);
						}
						// Tracked custom pages are migrated again against the new mapping; only
						// those whose output differs from their previous migration get a new
						// revision.
						createNewRevisionsForAffectedJsons("custom_pages_history", "custom_page_json", "CUSTOM_PAGE", jdbcTemplate, actionId, currentTimestamp, currentCustomPages, bpMapping, rowViewsMapping);
						previousTimestamp = currentTimestamp;
					}
				} catch (NoSuchElementException ignored) {
					// Revisions missing their metadata are skipped
				}
			}
			// A null upper bound takes every custom page revision from the last timestamp on,
			// judged against the current blueprint_versions table.
			migrateInBetweenRevisionsOfCustomPages(jdbcTemplate, previousTimestamp, null, currentCustomPages, getBlueprintInfo(jdbcTemplate, null), rowViewsMapping);
			logger.info("History tables views have been migrated.");
		} catch (DataAccessException e) {
			throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
		} catch (UncheckedIOException e) {
			// The cause is always the IOException that was wrapped inside the loop.
			throw e.getCause();
		}
	}

	/**
	 * Overwrites the JSON of one history row in place and leaves its revision metadata alone.
	 */
	private static void updateBpvRevision(JdbcTemplate jdbcTemplate, Long revisionId, JsonObject bpvJson) {
		jdbcTemplate.update(String.format("UPDATE blueprint_versions_history SET blueprint_version_json = (?)::jsonb WHERE _revision_id=%d", revisionId),
				JSON.json(bpvJson));
	}

	/**
	 * Revisions lacking a revision id or a page id are skipped. A DELETE reuses the page's last
	 * migrated JSON when there is one and then stops tracking the page; any other operation starts
	 * tracking a new CustomPageJson for that id. Updates are sent in batches of 100.
	 */
	private static void migrateInBetweenRevisionsOfCustomPages(JdbcTemplate jdbcTemplate, Long previousTimestamp, @Nullable Long currentTimestamp, IdToJsonMapping<CustomPageJson> currentCustomPages, Map<String, BlueprintInfo> bpMapping, RowViewsMappings rowViewsMapping) throws IOException {
		try (Stream<Pair<JsonObject, JsonObject>> queryStream = jdbcTemplate.queryForStream(String.format(
				"SELECT _revision_json, custom_page_json FROM custom_pages_history WHERE (_revision_json->'timestamp')::BIGINT >= %d " +
						(currentTimestamp == null ? "" : "AND (_revision_json->'timestamp')::BIGINT < %d ") +
						"ORDER BY _revision_timestamp, _revision_id FOR UPDATE",  previousTimestamp, currentTimestamp),
				(rs, rowNum) -> Pair.of(JSON.parse(rs.getString("_revision_json"), JsonObject.class), JSON.parse(rs.getString("custom_page_json"), JsonObject.class)
				))) {
			Iterator<Pair<Long, JsonObject>> queryIterator = queryStream
					.filter(p -> MigrationJsonUtils.getLongSubpath(p.getLeft(), "id").isPresent() && MigrationJsonUtils.getStringSubpath(p.getRight(), "id").isPresent())
					.map(p -> {
						long cpRevisionId = MigrationJsonUtils.getLongSubpath(p.getLeft(), "id").orElse(-1L);
						String cpId = MigrationJsonUtils.getStringSubpath(p.getRight(), "id").orElse("");
						JsonObject migratedCustomPage;
						if (MigrationJsonUtils.getStringSubpath(p.getLeft(), "operation").orElse("").equals("DELETE")) {
							if (currentCustomPages.hasMigratedJson(cpId)) {
								migratedCustomPage = currentCustomPages.getJson(cpId).migratedJson;
							} else {
								migratedCustomPage = new CustomPageJson(p.getRight()).migrate(bpMapping, rowViewsMapping);
							}
							currentCustomPages.removeJson(cpId);
						} else {
							CustomPageJson customPageToMigrate = new CustomPageJson(p.getRight());
							currentCustomPages.putJson(cpId, customPageToMigrate);
							migratedCustomPage = customPageToMigrate.migrate(bpMapping, rowViewsMapping);
						}
						return Pair.of(cpRevisionId, migratedCustomPage);
					})
					.iterator();
			Iterators.partition(queryIterator, 100).forEachRemaining(listToUpdate -> {
				jdbcTemplate.batchUpdate(
						"UPDATE custom_pages_history SET custom_page_json = (?)::jsonb WHERE _revision_id = (?)",
						listToUpdate, 100, (ps, toUpdate) -> {
							ps.setString(1, JSON.json(toUpdate.getRight()));
							ps.setLong(2, toUpdate.getLeft());
						});
			});
		} catch (DataAccessException e) {
			throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
		}
	}

	/**
	 * Migrates the whole collection once more, builds one UPDATE revision object per JSON whose
	 * result changed, and inserts each pair into the given history table in batches of 100. The
	 * revision objects are built lazily as each batch is read.
	 */
	private static void createNewRevisionsForAffectedJsons(String historyTableName, String jsonColumnName,
			String entityType, JdbcTemplate jdbcTemplate, long actionId, long currentTimestamp, CollectionToMigrate mappingToMigrate,
			Map<String, BlueprintInfo> bpMapping, RowViewsMappings rowViewsMappings) {
		mappingToMigrate.migrateAll(bpMapping, rowViewsMappings);
		Iterator<Pair<JsonObject, String>> newRevisionsIterator = mappingToMigrate.getModifiedJsons().stream().map(affectedJson -> Pair.of(affectedJson, MigrationEntitiesUtilsBetweenV13300AndBeyond.buildRevisionObject(jdbcTemplate, actionId, "UPDATE", entityType, currentTimestamp))).iterator();
		Iterators.partition(newRevisionsIterator, 100).forEachRemaining(listToUpdate -> {
			jdbcTemplate.batchUpdate(
					"INSERT INTO " + historyTableName + "(_revision_json, " + jsonColumnName + ") VALUES(?::jsonb, ?::jsonb)",
					listToUpdate, 100, (ps, toUpdate) -> {
						ps.setString(1, toUpdate.getRight());
						ps.setString(2, JSON.json(toUpdate.getLeft()));
					});
		});
	}

	/**
	 * A null timestamp reads the current table. Otherwise it takes the latest revision of each
	 * blueprint version at or before the timestamp and drops versions whose latest revision is a
	 * DELETE. The results are merged per blueprint across all its versions.
	 */
	private static Map<String, BlueprintInfo> getBlueprintInfo(JdbcTemplate jdbcTemplate, @Nullable Long timestamp) throws IOException {
		Map<String, BlueprintInfo> blueprintInfoMap = new HashMap<>();
		String query = timestamp == null ?
				"SELECT blueprint_version_json FROM blueprint_versions" :
				String.format("SELECT blueprint_version_json FROM (" +
						"SELECT DISTINCT ON (blueprint_version_blueprint_id, blueprint_version_version_id) _revision_json, blueprint_version_json " +
						"FROM blueprint_versions_history WHERE (_revision_json->'timestamp')::BIGINT <= %d " +
						"ORDER BY blueprint_version_blueprint_id, blueprint_version_version_id, _revision_timestamp DESC, _revision_id DESC ) bpvs " +
						"WHERE _revision_json->>'operation' != 'DELETE'", timestamp);
		try (Stream<JsonObject> queryStream = jdbcTemplate.queryForStream(
				query,
				(rs, rowNum) -> JSON.parse(rs.getString("blueprint_version_json"), JsonObject.class))
		) {
			queryStream.forEach(bpvDef -> {
				String bpId = MigrationJsonUtils.getStringSubpath(bpvDef, "id", "blueprintId").orElse("");
				String versionId = MigrationJsonUtils.getStringSubpath(bpvDef, "id", "versionId").orElse("");
				// Versions with no blueprint id are merged under "".
				BlueprintInfo bpInfo = blueprintInfoMap.computeIfAbsent(bpId, key -> new BlueprintInfo());
				// The user should see the workflow if one bpv of this bp contains steps
				if (!MigrationJsonUtils.getArraySubpath(bpvDef, "workflowDefinition", "stepDefinitions").orElse(new JsonArray()).isEmpty()) {
					bpInfo.displayWorkflow = true;
				}
				MigrationJsonUtils.getObjectSubpath(bpvDef, "uiDefinition", "views").orElse(new JsonObject())
				.entrySet().forEach(entry ->
					// The default bpv views labels should have priority
					MigrationJsonUtils.getStringSubpath(entry.getValue(), "label").ifPresent(label -> {
						// Outside the default version, the first label read wins; the default
						// version always overwrites.
						if (!bpInfo.viewLabels.containsKey(entry.getKey()) || versionId.equals("bv.system.default")) {
							bpInfo.viewLabels.put(entry.getKey(), label);
						}
					})
				);

				// Only REFERENCE fields count. STORE takes the allowedBlueprints strings and
				// COMPUTE takes each references[].blueprintId; the results are merged per field id
				// across versions.
				MigrationJsonUtils.getObjectSubpath(bpvDef, "fieldDefinitions").orElse(new JsonObject()).entrySet()
						.stream()
						.filter(field -> MigrationJsonUtils.getStringSubpath(field.getValue(), "type").orElse("").equals("REFERENCE"))
						.forEach(field -> {
									switch (MigrationJsonUtils.getStringSubpath(field.getValue(), "sourceType").orElse("")) {
										case "STORE":
											MigrationJsonUtils.getArraySubpath(field.getValue(), "allowedBlueprints")
													.ifPresent(allowedBlueprints -> {
														Set<String> bpInfoReferencedBlueprints = bpInfo.referencedBlueprints.computeIfAbsent(field.getKey(), key -> new HashSet<>());
														allowedBlueprints.forEach(bp -> bpInfoReferencedBlueprints.add(bp.getAsString()));
													});
											break;
										case "COMPUTE":
											MigrationJsonUtils.getArraySubpath(field.getValue(), "references")
													.ifPresent(references -> {
														Set<String> bpInfoReferencedBlueprints = bpInfo.referencedBlueprints.computeIfAbsent(field.getKey(), key -> new HashSet<>());
														references.forEach(ref -> MigrationJsonUtils.getStringSubpath(ref, "blueprintId")
																.ifPresent(bpInfoReferencedBlueprints::add));
													});
											break;
										default:
											break;
									}
								}
						);
			});
		} catch (DataAccessException e) {
			throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
		}
		return blueprintInfoMap;
	}

	/**
	 * Stands in for the missing cell of a row with no cells, so that row still becomes one view.
	 */
	private static JsonObject buildEmptyContainerViewComponent() {
		JsonObject vc = new JsonObject();
		vc.addProperty("type", "container");
		JsonObject layout = new JsonObject();
		layout.addProperty("type", "sequential");
		layout.add("viewComponents", new JsonArray());
		vc.add("layout", layout);
		vc.addProperty("label", "");
		vc.addProperty("description", "");
		vc.addProperty("documentation", "");
		return vc;
	}

	/**
	 * Class to gather some data on a blueprint, in order to build valid artifacts (views, workflow) as well as tables (workflow, labels)
	 */
	public static class BlueprintInfo {
		/**
		 * displayWorkflow is true when any version has workflow steps; viewLabels is keyed by view
		 * id, and referencedBlueprints by reference field id.
		 */
		public boolean displayWorkflow = false;
		public Map<String, String> viewLabels = new HashMap<>();
		public Map<String, Set<String>> referencedBlueprints = new HashMap<>();
	}

	/**
	 * For one original row view, maps each new view id to a copy of the unmigrated cell content.
	 * Insertion order is kept, so getAllViewIds returns ids in the order they were assigned, which
	 * becomes the column order.
	 */
	private static class ViewIdMapping {
		private final Map<String, JsonObject> migratedViewsMapping;

		public ViewIdMapping() {
			this.migratedViewsMapping = new LinkedHashMap<>();
		}

		/**
		 * Compares by JSON content against every stored value.
		 */
		public boolean hasViewComponent(JsonObject view) {
			return this.migratedViewsMapping.containsValue(view);
		}

		public boolean hasViewComponentForViewId(String viewId) {
			return this.migratedViewsMapping.containsKey(viewId);
		}

		public Optional<JsonObject> getViewComponentForViewId(String viewId) {
			return Optional.ofNullable(this.migratedViewsMapping.get(viewId));
		}

		public Optional<String> getIdForViewComponent(JsonObject viewComponent) {
			return this.migratedViewsMapping.entrySet().stream().filter(e -> e.getValue().equals(viewComponent)).map(Map.Entry::getKey).findFirst();
		}

		public void addView(String viewId, JsonObject view) {
			this.migratedViewsMapping.put(viewId, view);
		}

		/**
		 * Returns the live key set, not a copy.
		 */
		public Set<String> getAllViewIds() {
			return this.migratedViewsMapping.keySet();
		}
	}

	/**
	 * Holds, for one blueprint, the mapping of each original row view id, created on first lookup.
	 */
	private static class RowViewsMapping {
		private final Map<String, ViewIdMapping> viewIdMappings;

		public RowViewsMapping() {
			this.viewIdMappings = new HashMap<>();
		}

		public ViewIdMapping getMappingForViewId(String viewId) {
			return viewIdMappings.computeIfAbsent(viewId, key -> new ViewIdMapping());
		}
	}

	/**
	 * Keyed by blueprint id, and entries are created on first lookup, so a lookup never returns
	 * null.
	 */
	private static class RowViewsMappings {
		private final Map<String, RowViewsMapping> rowViewsMappings;

		public RowViewsMappings() {
			this.rowViewsMappings = new HashMap<>();
		}

		public RowViewsMapping getMappingForBlueprintId(String bpId) {
			return rowViewsMappings.computeIfAbsent(bpId, key -> new RowViewsMapping());
		}
	}

	/**
	 * Keeps a deep copy of the input, so the in-place edits made by the migrations never reach it.
	 * Each migrate builds a fresh result from that copy and moves the last result into
	 * previousMigratedJson.
	 */
	private abstract static class JsonToMigrate {
		protected final JsonObject originalJson;
		protected JsonObject previousMigratedJson;
		protected JsonObject migratedJson;

		private JsonToMigrate(JsonObject originalJson) {
			this.originalJson = originalJson.deepCopy();
		}

		/** An object has been modified if it has been migrated at least twice and its last migration differs from the previous one */
		public boolean hasBeenModified() {
			return migratedJson != null && previousMigratedJson != null && !migratedJson.equals(previousMigratedJson);
		}

		public boolean hasMigrated() {
			return migratedJson != null;
		}

		/**
		 * @return the last migrated json of this object
		 */
		public JsonObject getMigrated() {
			return migratedJson;
		}

		/**
		 * Computes a migration without recording it; it is called only to fill the row view
		 * mappings.
		 */
		public abstract JsonObject emptyMigrate(Map<String, BlueprintInfo> bpMapping, RowViewsMappings rowViewsMapping);

		/**
		 * Must be called twice before hasBeenModified can be true.
		 */
		public JsonObject migrate(Map<String, BlueprintInfo> bpMapping, RowViewsMappings rowViewsMapping) {
			previousMigratedJson = migratedJson;
			migratedJson = emptyMigrate(bpMapping, rowViewsMapping);
			return migratedJson;
		}
	}

	private static class BpvJson extends JsonToMigrate {

		public BpvJson(JsonObject originalJson) {
			super(originalJson);
		}

		@Override
		public JsonObject emptyMigrate(Map<String, BlueprintInfo> bpMapping, RowViewsMappings rowViewsMapping) {
			// Copied again because migrateBpvViews mutates its argument.
			return migrateBpvViews(originalJson.deepCopy(), bpMapping, rowViewsMapping);
		}
	}

	private static class CustomPageJson extends JsonToMigrate {

		public CustomPageJson(JsonObject originalJson) {
			super(originalJson);
		}

		@Override
		public JsonObject emptyMigrate(Map<String, BlueprintInfo> bpMapping, RowViewsMappings rowViewsMapping) {
			return migrateCustomPageTables(originalJson.deepCopy(), bpMapping, rowViewsMapping);
		}
	}

	private interface CollectionToMigrate {

		void migrateAll(Map<String, BlueprintInfo> bpMapping, RowViewsMappings rowViewsMapping);

		List<JsonObject> getModifiedJsons();
	}

	/**
	 * Maps ids to objects being migrated. Iteration puts the key bv.system.default first and then
	 * sorts by key, which gives the default-first order for version ids.
	 */
	private static class IdToJsonMapping<T extends JsonToMigrate> implements CollectionToMigrate {

		private final Map<String, T> mapping = new HashMap<>();

		public IdToJsonMapping() {}

		public T getJson(String id) {
			return mapping.get(id);
		}

		public void putJson(String id, T json) {
			mapping.put(id, json);
		}

		public void removeJson(String id) {
			mapping.remove(id);
		}

		/**
		 * False for an unknown id, or for an entry that has not been migrated yet.
		 */
		public boolean hasMigratedJson(String id) {
			return mapping.containsKey(id) && getJson(id).hasMigrated();
		}

		private Stream<Map.Entry<String, T>> getSortedStream() {
			Comparator<Map.Entry<String, T>> systemDefaultComparator =
					Comparator.comparing(entry -> {
						if (entry.getKey().equals("bv.system.default")) {
							return 0;
						}
						return 1;
					});
			return mapping.entrySet().stream().sorted(systemDefaultComparator.thenComparing(Map.Entry.comparingByKey()));
		}

		@Override
		public void migrateAll(Map<String, BlueprintInfo> bpMapping, RowViewsMappings rowViewsMapping) {
			getSortedStream()
					.forEach(entry -> entry.getValue().migrate(bpMapping, rowViewsMapping));
		}

		public void emptyMigrateAll(Map<String, BlueprintInfo> bpMapping, RowViewsMappings rowViewsMapping) {
			getSortedStream()
					.forEach(entry -> entry.getValue().emptyMigrate(bpMapping, rowViewsMapping));
		}

		@Override
		public List<JsonObject> getModifiedJsons() {
			return mapping.values().stream().filter(JsonToMigrate::hasBeenModified).map(JsonToMigrate::getMigrated).collect(Collectors.toList());
		}
	}

	/**
	 * Nests blueprint id, then version id, then BpvJson. Blueprints are processed in key order so
	 * ids come out the same from run to run.
	 */
	private static class BpvMappings implements CollectionToMigrate {

		private final Map<String, IdToJsonMapping<BpvJson>> bpvMappings;

		public BpvMappings() {
			this.bpvMappings = new HashMap<>();
		}

		public IdToJsonMapping<BpvJson> getMappingForBlueprintId(String bpId) {
			return bpvMappings.computeIfAbsent(bpId, key -> new IdToJsonMapping<>());
		}

		public BpvJson getBpv(String blueprintId, String versionId) {
			return getMappingForBlueprintId(blueprintId).getJson(versionId);
		}

		public void setBpv(String blueprintId, String versionId, JsonObject bpv) {
			// Always stores a new BpvJson, so the migration count of any earlier entry for this
			// version is dropped.
			getMappingForBlueprintId(blueprintId).mapping.put(versionId, new BpvJson(bpv));
		}

		public void removeBpv(String blueprintId, String versionId) {
			getMappingForBlueprintId(blueprintId).removeJson(versionId);
		}

		public boolean hasMigratedBpv(String blueprintId, String versionId) {
			// Checks the outer map first, so asking about an unknown blueprint does not create an
			// empty entry for it.
			return bpvMappings.containsKey(blueprintId) && getMappingForBlueprintId(blueprintId).hasMigratedJson(versionId);
		}

		@Override
		public void migrateAll(Map<String, BlueprintInfo> bpMapping, RowViewsMappings rowViewsMapping) {
			bpvMappings.entrySet().stream()
					.sorted(Map.Entry.comparingByKey()) // Repeatable order
					.forEach(entry -> entry.getValue().migrateAll(bpMapping, rowViewsMapping));
		}

		public void emptyMigrateAll(Map<String, BlueprintInfo> bpMapping, RowViewsMappings rowViewsMapping) {
			bpvMappings.entrySet().stream()
					.sorted(Map.Entry.comparingByKey()) // Repeatable order
					.forEach(entry -> entry.getValue().emptyMigrateAll(bpMapping, rowViewsMapping));
		}

		@Override
		public List<JsonObject> getModifiedJsons() {
			return bpvMappings.values().stream()
					.flatMap(mapping -> mapping.getModifiedJsons().stream())
					.collect(Collectors.toList());
		}
	}
}
