/*
 * Supplies the export migration configuration for CustomPage: a single step keyed 12400 that
 * rewrites an exported custom-page JSON object by delegating to MigrationV12400.migrateCustomPage.
 */
package com.daltetra.gh.core.services.import_export.configs;

import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.services.admin.migrations.MigrationV12400;
import com.daltetra.gh.core.services.import_export.ExportedEntityMigrationService;
import com.daltetra.gh.core.services.import_export.IExportedEntityMigrationConfigService;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonObject;

import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class CustomPageMigrationConfigurationService implements IExportedEntityMigrationConfigService {

    @Override
    public Class<?> getTargetClass() {
        return CustomPage.class;
    }

    @Override
    public Map<Long, ExportedEntityMigrationService.EntityMigration> getMigrationSteps() {
        // The map is immutable and holds exactly one entry; a new step needs its own key added
        // here.
        return ImmutableMap.<Long, ExportedEntityMigrationService.EntityMigration>builder()
                .put(12400L, CustomPageMigrationConfigurationService::migrateCustomPageExportToV12400)
                .build();
    }

    /**
     * Takes the exported JSON as it was before this step and returns the result of the shared
     * MigrationV12400 logic.
     */
    protected static JsonObject migrateCustomPageExportToV12400(JsonObject ancestor) {
        return MigrationV12400.migrateCustomPage(ancestor);
    }

}
