/*
 * Supplies migration steps for whole blueprint exports, which hold a
 * blueprintVersionsWithOriginVersionId array; each step walks that array and applies the matching
 * step from BlueprintVersionMigrationConfigurationService to every element in place. Keys match
 * those of the single version configuration, so a blueprint export and a lone blueprint version go
 * through the same changes for a given import version.
 */
package com.daltetra.gh.core.services.import_export.configs;

import com.daltetra.gh.core.models.blueprints.BlueprintExport;
import com.daltetra.gh.core.services.admin.migrations.MigrationV13300;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationJsonUtils;
import com.daltetra.gh.core.services.import_export.ExportedEntityMigrationService;
import com.daltetra.gh.core.services.import_export.IExportedEntityMigrationConfigService;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Configuration for migration steps of Blueprint Versions with Origin Version Id import/export.
 */
@Service
public class BlueprintWithVersionsMigrationConfigurationService implements IExportedEntityMigrationConfigService {

    /**
     * Used only by the 13300 step to build the stored-blueprint summary.
     */
    @Autowired
    BlueprintVersionMigrationConfigurationService blueprintVersionImportConfigurationService;

    @Override
    public Class<?> getTargetClass() {
        // These steps apply only when an import is parsed as BlueprintExport.
        return BlueprintExport.class;
    }

    @Override
    public Map<Long, ExportedEntityMigrationService.EntityMigration> getMigrationSteps() {
        // Same keys as the single version configuration; the 13300 entry is an instance reference
        // because it goes through the injected service.
        return ImmutableMap.<Long, ExportedEntityMigrationService.EntityMigration>builder()
                .put(12200L, BlueprintWithVersionsMigrationConfigurationService::migrateBlueprintWithVersionsToV12200)
                .put(12400L, BlueprintWithVersionsMigrationConfigurationService::migrateBlueprintExportToV12400)
                .put(13300L, this::migrateBlueprintExportToV13300)
                .build();
    }

    private static JsonObject migrateBlueprintWithVersionsToV12200(JsonObject ancestor) {
        // A missing array becomes an empty one, so the step then changes nothing; each element
        // must be a JSON object or getAsJsonObject throws.
        JsonArray blueprintVersionsWithOriginVersionId = MigrationJsonUtils.getArraySubpath(ancestor, "blueprintVersionsWithOriginVersionId").orElse(new JsonArray());
        for (JsonElement el : blueprintVersionsWithOriginVersionId) {
            JsonObject blueprintVersionWithOriginVersionIdAndSignoffConfigurations = el.getAsJsonObject();
            // The return value is ignored because the element is changed in place inside the
            // ancestor's array.
            BlueprintVersionMigrationConfigurationService.migrateBlueprintVersionWithOriginVersionIdAndSignoffConfigurationsToV12200(blueprintVersionWithOriginVersionIdAndSignoffConfigurations);
        }
        return ancestor;
    }

    private static JsonObject migrateBlueprintExportToV12400(JsonObject ancestor) {
        JsonArray blueprintVersionsWithOriginVersionId = MigrationJsonUtils.getArraySubpath(ancestor, "blueprintVersionsWithOriginVersionId").orElse(new JsonArray());
        for (JsonElement el : blueprintVersionsWithOriginVersionId) {
            JsonObject blueprintVersionWithOriginVersionIdAndSignoffConfigurations = el.getAsJsonObject();
            // Each element is treated as an ancestor holding its own blueprintVersion object, the
            // same shape the single version step expects.
            BlueprintVersionMigrationConfigurationService.migrateBlueprintVersionExportToV12400(blueprintVersionWithOriginVersionIdAndSignoffConfigurations);
        }
        return ancestor;
    }

    private JsonObject migrateBlueprintExportToV13300(JsonObject ancestor) throws IOException {
        // The summary is computed once before the loop and shared by every version in the export,
        // instead of once per element.
        Map<String, MigrationV13300.BlueprintInfo> bpMapping = blueprintVersionImportConfigurationService.getBlueprintInfo();
        JsonArray blueprintVersionsWithOriginVersionId = MigrationJsonUtils.getArraySubpath(ancestor, "blueprintVersionsWithOriginVersionId").orElse(new JsonArray());
        for (JsonElement el : blueprintVersionsWithOriginVersionId) {
            JsonObject blueprintVersionWithOriginVersionIdAndSignoffConfigurations = el.getAsJsonObject();
            BlueprintVersionMigrationConfigurationService.migrateBlueprintVersionExportToV13300(blueprintVersionWithOriginVersionIdAndSignoffConfigurations, bpMapping);
        }
        return ancestor;
    }
}
