/*
 * Migration step that brings stored blueprint versions up to a new JSON shape. It first upserts
 * the default blueprint version from the provided objects folder, recorded under a migration
 * action created once per instance. Afterwards it rewrites every row of the current and history
 * blueprint version tables. Inside each view's component tree, "field-value" visibility conditions
 * become nested artifact filters, with container layouts walked recursively.
 */
package com.daltetra.gh.core.services.admin.migrations;

import static com.daltetra.gh.core.services.admin.migrations.utils.MigrationJsonUtils.getArraySubpath;
import static com.daltetra.gh.core.services.admin.migrations.utils.MigrationJsonUtils.getObjectSubpath;
import static com.daltetra.gh.core.services.admin.migrations.utils.MigrationJsonUtils.getStringSubpath;
import static com.daltetra.gh.core.services.admin.migrations.utils.MigrationJsonUtils.getUnboxedBooleanSubpath;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.gh.core.models.admin.MigrationFile;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV13300AndBeyond;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.springframework.jdbc.core.JdbcTemplate;

public class MigrationV14100 extends Migration {

    /**
     * Caches the migration action id so that repeated lookups on the same instance create only one
     * action.
     */
    private Long actionId;

    @Override
    protected void updateProvidedSystemObjects(IDBMigrationDAO dbMigrationDAO, @Nullable File providedObjectsFolder) throws IOException {
        JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();
        long migrationTS = getMigrationTimestamp();
        // The local variable shadows the field; the first call creates the action and later calls
        // reuse the cached id.
        long actionId = getMigrationActionId(dbMigrationDAO, migrationTS);

        // load provided system objects versions
        MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertBlueprintVersion(
                jdbcTemplate,
                DKUFileUtils.build(
                        providedObjectsFolder, "daltetra_bundle", "blueprint_version_default.json"
                ),
                "bp.system.daltetra_bundle",
                "bv.system.default",
                actionId,
                migrationTS
        );
    }

    @Override
    protected void postRunSQLFiles(IDBMigrationDAO dbMigrationDAO, List<MigrationFile> migrationFiles) throws IOException {

        migrateBlueprintVersions(dbMigrationDAO);

    }
    /**
     * Lazily creates the action row with the migration timestamp, then returns the cached value on
     * every later call.
     */
    private Long getMigrationActionId(IDBMigrationDAO dbMigrationDAO, long migrationTS) throws IOException {
        if (actionId == null) {
            actionId = MigrationEntitiesUtilsBetweenV13300AndBeyond.createMigrationAction(dbMigrationDAO.getJdbcTemplate(), migrationTS);
        }
        return actionId;
    }

    private void migrateBlueprintVersions(IDBMigrationDAO dbMigrationDAO) throws IOException {
        // The key lambda returns blueprintId then versionId, in the same order as the two
        // placeholders in the WHERE clause; a missing id becomes null.
        MigrationEntitiesUtilsBetweenV13300AndBeyond.migrateObjectsStructure(
                dbMigrationDAO.getJdbcTemplate(),
                "blueprint_versions",
                "blueprint_version_blueprint_id=? AND blueprint_version_version_id=?",
                "blueprint_version_json",
                null,
                null,
                bpv -> Arrays.asList(
                        getStringSubpath(bpv, "id", "blueprintId").orElse(null),
                        getStringSubpath(bpv, "id", "versionId").orElse(null)
                ),
                MigrationV14100::migrateBlueprintVersion
        );
        // History rows get the same JSON transform through a wrapper that pairs each object with a
        // timestamp.
        MigrationEntitiesUtilsBetweenV13300AndBeyond.migrateObjectsStructureHistoryAtTimestamp(
                dbMigrationDAO.getJdbcTemplate(),
                "blueprint_versions_history",
                "blueprint_version_json",
                null,
                this::migrateBlueprintVersionHistory
        );
    }

    /**
     * Mutates and returns the same object. The views map is rebuilt, so entries whose value is not
     * a JSON object are dropped. For example, {"a":{...},"b":"x"} becomes {"a":migrated}, while a
     * version without uiDefinition.views comes back untouched.
     */
    public static JsonObject migrateBlueprintVersion(JsonObject blueprintVersion) {

        JsonObject views = getObjectSubpath(blueprintVersion, "uiDefinition", "views").orElse(null);
        if (views == null) {
            return blueprintVersion;
        }
        JsonObject newViews = new JsonObject();
        views.entrySet().forEach(entry -> {
            if (entry.getValue() != null && entry.getValue().isJsonObject()) {
                newViews.add(entry.getKey(), migrateView(entry.getValue().getAsJsonObject()));
            }
        });
        blueprintVersion.getAsJsonObject("uiDefinition").add("views", newViews);

        return blueprintVersion;
    }

    private JsonObject migrateBlueprintVersionHistory(
            MigrationEntitiesUtilsBetweenV13300AndBeyond.JSONObjectAtTimestamp blueprintVersionAtTimestamp
    ) {
        // Only the JSON is used; the timestamp carried with it plays no part in the conversion.
        JsonObject blueprintVersion = blueprintVersionAtTimestamp.jsonObject;
        return migrateBlueprintVersion(blueprintVersion);
    }

    /**
     * A view with no viewComponent object is returned as is.
     */
    private static JsonObject migrateView(JsonObject view) {
        JsonObject viewComponent = getObjectSubpath(view, "viewComponent").orElse(null);
        if (viewComponent == null) {
            return view;
        }
        view.add("viewComponent", migrateViewComponent(viewComponent));
        return view;
    }

    private static JsonObject migrateViewComponent(JsonObject viewComponent) {
        // Children of a container are converted before the container's own condition, so nesting
        // of any depth is covered. A missing type falls back to "" and counts as not a container,
        // and non-object children are dropped from the new array.
        if (getStringSubpath(viewComponent, "type").orElse("").equals("container")) {
            JsonArray viewComponents = getArraySubpath(viewComponent, "layout", "viewComponents").orElse(null);
            if (viewComponents == null) {
                return viewComponent;
            }
            JsonArray newViewComponents = new JsonArray();
            for (JsonElement component : viewComponents) {
                if (component.isJsonObject()) {
                    newViewComponents.add(migrateViewComponent(component.getAsJsonObject()));
                }
            }

            viewComponent.getAsJsonObject("layout").add("viewComponents", newViewComponents);
        }

        // Components without a visibility condition stop here, after any child rewriting.
        JsonObject visibilityCondition = getObjectSubpath(viewComponent, "visibilityCondition").orElse(null);
        if (visibilityCondition == null) {
            return viewComponent;
        }

        // Only "field-value" conditions are converted; conditions of other types are kept as they
        // are.
        if (getStringSubpath(visibilityCondition, "type").orElse("").equals("field-value")) {
            String fieldId = getStringSubpath(visibilityCondition, "fieldId").orElse(null);
            String conditionType = getStringSubpath(visibilityCondition, "conditionType").orElse(null);
            // Without both fieldId and conditionType the condition cannot be rebuilt, so it is
            // removed instead of converted.
            if (fieldId == null || conditionType == null) {
                viewComponent.remove("visibilityCondition");
                return viewComponent;
            }

            JsonObject plainTextFilter = new JsonObject();
            plainTextFilter.addProperty("type", "field");
            plainTextFilter.addProperty("fieldId", fieldId);

            // IS_EMPTY maps to IS_NULL and drops any "condition" value. Every other type is copied
            // over along with its condition string, when one is present.
            if (conditionType.equals("IS_EMPTY")) {
                plainTextFilter.addProperty("conditionType", "IS_NULL");
            } else {
                plainTextFilter.addProperty("conditionType", conditionType);
                getStringSubpath(visibilityCondition, "condition").ifPresent(condition -> plainTextFilter.addProperty("condition", condition));
            }

            // Both flags default to false when absent. The old negateCondition moves to
            // negateOperator, while the new filter's own negateCondition is fixed at false.
            plainTextFilter.addProperty("caseSensitive", getUnboxedBooleanSubpath(visibilityCondition, false, "caseSensitive"));
            plainTextFilter.addProperty("negateOperator", getUnboxedBooleanSubpath(visibilityCondition, false, "negateCondition"));
            plainTextFilter.addProperty("negateCondition", false);
            plainTextFilter.addProperty("canBeReference", true);


            // Example: fieldId "f1", conditionType "EQUALS", condition "x" and negateCondition
            // true become
            // {"type":"and","negateCondition":false,"artifactFilters":[{"type":"typed-field-or","fieldId":"f1","negateCondition":false,"plaintextFilter":{"type":"field","fieldId":"f1","conditionType":"EQUALS","condition":"x","caseSensitive":false,"negateOperator":true,"negateCondition":false,"canBeReference":true}}]}.
            JsonObject typedFieldOrArtifactFilter = new JsonObject();
            typedFieldOrArtifactFilter.addProperty("type", "typed-field-or");
            typedFieldOrArtifactFilter.addProperty("fieldId", fieldId);
            typedFieldOrArtifactFilter.addProperty("negateCondition", false);
            typedFieldOrArtifactFilter.add("plaintextFilter", plainTextFilter);

            JsonArray artifactFilters = new JsonArray();
            artifactFilters.add(typedFieldOrArtifactFilter);

            JsonObject andArtifactFilter = new JsonObject();
            andArtifactFilter.addProperty("type", "and");
            andArtifactFilter.addProperty("negateCondition", false);
            andArtifactFilter.add("artifactFilters", artifactFilters);

            // Overwrites the old condition in place with the wrapped filter.
            viewComponent.add("visibilityCondition", andArtifactFilter);
        }

        return viewComponent;
    }

}
