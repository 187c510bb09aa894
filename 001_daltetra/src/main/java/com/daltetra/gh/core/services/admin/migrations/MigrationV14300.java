/*
 * Upserts the default blueprint versions of the global API key, group and project system
 * blueprints, then rewrites every stored blueprint version, both current and history, so that view
 * components of type "action" become "plugin-action". The upserts share one lazily created, cached
 * migration action id. The rewrite descends through "container" components, so action components
 * nested at any depth are renamed.
 */
package com.daltetra.gh.core.services.admin.migrations;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV13300AndBeyond;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationJsonUtils;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.annotation.Nullable;

import org.springframework.jdbc.core.JdbcTemplate;

public class MigrationV14300 extends Migration {

	/**
	 * Same lazy cache as the id accessor below: null until first use, after which every upsert of
	 * this instance reuses one action id.
	 */
	private Long actionId;

	// Retrieves the action (and generate if not already existing) for migration creates, updates and deletes
	private Long getMigrationActionId(IDBMigrationDAO dbMigrationDAO, long migrationTS) throws IOException {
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

		MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "global_api_key", "blueprint_version_default.json"),
				"bp.system.global_api_key", "bv.system.default", actionId, migrationTS);
		MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "group", "blueprint_version_default.json"),
				"bp.system.group", "bv.system.default", actionId, migrationTS);
		MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertBlueprintVersion(jdbcTemplate, DKUFileUtils.build(providedObjectsFolder, "govern_project", "blueprint_version_default.json"),
				"bp.system.govern_project", "bv.system.default", actionId, migrationTS);

		// Migration:
		migrateBlueprintVersions(dbMigrationDAO);
	}

	/**
	 * Current rows are located by the blueprintId and versionId read from each JSON's "id" object,
	 * and the list order must match the two ? placeholders. History rows go through the
	 * timestamped variant with the same per-version transform.
	 */
	private void migrateBlueprintVersions(IDBMigrationDAO dbMigrationDAO) throws IOException {
		MigrationEntitiesUtilsBetweenV13300AndBeyond.migrateObjectsStructure(dbMigrationDAO.getJdbcTemplate(), "blueprint_versions",
				"blueprint_version_blueprint_id=? AND blueprint_version_version_id=?", "blueprint_version_json",
				null, null,
				bpv -> Arrays.asList(
						MigrationJsonUtils.getStringSubpath(bpv, "id", "blueprintId").orElse(null),
						MigrationJsonUtils.getStringSubpath(bpv, "id", "versionId").orElse(null)),
				MigrationV14300::migrateBlueprintVersion
				);
		MigrationEntitiesUtilsBetweenV13300AndBeyond.migrateObjectsStructureHistoryAtTimestamp(dbMigrationDAO.getJdbcTemplate(), "blueprint_versions_history",
				"blueprint_version_json",
				null,
				this::migrateBlueprintVersionHistory
				);
	}

	/**
	 * Mutates the input in place. Without a uiDefinition.views object the input is returned
	 * untouched. The views object is rebuilt, so entries whose value is not a JSON object, JSON
	 * null included, are dropped. For example, {"a":{...},"b":"x"} becomes {"a":{...}}.
	 */
	static public JsonObject migrateBlueprintVersion(JsonObject blueprintVersion) {
		final JsonObject views = MigrationJsonUtils.getObjectSubpath(blueprintVersion, "uiDefinition", "views").orElse(null);
		if (views == null) {
			return blueprintVersion;
		}
		final JsonObject newViews = new JsonObject();
		views.entrySet().forEach(entry -> {
			if (entry.getValue() != null && entry.getValue().isJsonObject()) {
				newViews.add(entry.getKey(), migrateView(entry.getValue().getAsJsonObject()));
			}
		});
		// uiDefinition exists at this point, because views was found under it above.
		blueprintVersion.getAsJsonObject("uiDefinition").add("views", newViews);
		return blueprintVersion;
	}

	/**
	 * Ignores the timestamp and applies the same transform as for current rows.
	 */
	private JsonObject migrateBlueprintVersionHistory(MigrationEntitiesUtilsBetweenV13300AndBeyond.JSONObjectAtTimestamp blueprintVersionAtTimestamp) {
		JsonObject blueprintVersion = blueprintVersionAtTimestamp.jsonObject;
		return migrateBlueprintVersion(blueprintVersion);
	}

	private static JsonObject migrateView(JsonObject view){
		JsonObject viewComponent = MigrationJsonUtils.getObjectSubpath(view, "viewComponent").orElse(null);
		if (viewComponent == null) {
			return view;
		}
		migrateViewComponent(viewComponent);
		return view;
	}

	/**
	 * Recursive and in place. For a container A holding [action B, container C holding [action
	 * D]], both B and D become "plugin-action". Non-object elements are skipped. A second run
	 * changes nothing, because "plugin-action" no longer matches "action".
	 */
	private static void migrateViewComponent(JsonObject viewComponent){
		if (MigrationJsonUtils.getStringSubpath(viewComponent, "type").orElse("").equals("container")) {
			final JsonArray viewComponents = MigrationJsonUtils.getArraySubpath(viewComponent, "layout", "viewComponents").orElse(null);
			// Returning early only skips the rename check below, which a container can never
			// match.
			if (viewComponents == null) return;
			for (JsonElement component : viewComponents) {
				if (component.isJsonObject()) migrateViewComponent(component.getAsJsonObject());
			}
		}
		if (MigrationJsonUtils.getStringSubpath(viewComponent, "type").orElse("").equals("action")) {
			viewComponent.addProperty("type", "plugin-action");
		}
	}
}
