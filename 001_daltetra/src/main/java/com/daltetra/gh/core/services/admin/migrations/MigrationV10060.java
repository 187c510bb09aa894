/*
 * Renames setting keys inside the JSON stored for custom pages, after the migration's SQL files
 * have run. postRunSQLFiles passes migrateObjects the custom_pages table with its id and JSON
 * column names, migrateCustomPage as the per-page transform, and a function that reads the page's
 * "id" string. migrateCustomPage edits the given JsonObject in place and returns that same object.
 */
package com.daltetra.gh.core.services.admin.migrations;

import static com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV0AndV10999.migrateObjects;
import static com.daltetra.gh.core.services.admin.migrations.utils.MigrationJsonUtils.getObjectSubpath;
import static com.daltetra.gh.core.services.admin.migrations.utils.MigrationJsonUtils.getStringSubpath;
import static com.daltetra.gh.core.services.admin.migrations.utils.MigrationJsonUtils.getSubpath;

import com.daltetra.gh.core.models.admin.MigrationFile;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * This migration migrates artifact table and matrix settings attribute names to use search names.
 * It won't perform any DB optimization after it completes.
 */
public class MigrationV10060 extends Migration {
    /**
     * The old and new key names for the settings object, and for the source entry nested inside
     * it.
     */
    private static final String SETTINGS_OLD_ATTR = "artifactTableSettings";
    private static final String SETTINGS_NEW_ATTR = "artifactSearchSettings";
    private static final String SOURCE_OLD_ATTR = "artifactTableSource";
    private static final String SOURCE_NEW_ATTR = "artifactSearchSource";

    @Override
    public void postRunSQLFiles(IDBMigrationDAO dbMigrationDAO, List<MigrationFile> migrationFiles) throws IOException {
        JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();
        migrateObjects(jdbcTemplate, "custom_pages", "custom_page_id", "custom_page_json", MigrationV10060::migrateCustomPage, cp -> cp.get("id").getAsString());
    }

    @VisibleForTesting
    protected static JsonObject migrateCustomPage(final JsonObject customPage) {
        // A page with no "type" string becomes "", so neither branch matches, settings stays empty
        // and the page is returned unchanged.
        String type = getStringSubpath(customPage, "type").orElse("");
        Optional<JsonObject> settings = Optional.empty();
        if ("artifact-table".equals(type)) {
            settings = getObjectSubpath(customPage, SETTINGS_OLD_ATTR);
            if (settings.isPresent()) {
                // Removing the key and then re-adding the same settings object renames the key
                // without copying its contents.
                customPage.remove(SETTINGS_OLD_ATTR);
                customPage.add(SETTINGS_NEW_ATTR, settings.get());
            }
        } else if ("artifact-matrix".equals(type)) {
            Optional<JsonObject> matrixSettings = getObjectSubpath(customPage, "artifactMatrixSettings");
            settings = getObjectSubpath(matrixSettings.orElse(null), SETTINGS_OLD_ATTR);
            // Matrix pages keep their settings one level deeper, so the rename happens only when
            // both the artifactMatrixSettings object and its settings object exist.
            if (matrixSettings.isPresent() && settings.isPresent()) {
                matrixSettings.get().remove(SETTINGS_OLD_ATTR);
                matrixSettings.get().add(SETTINGS_NEW_ATTR, settings.get());
            }
        }

        // settings still points at the object that was just moved, so renaming the source here
        // also changes the page. For example,
        // {"type":"artifact-table","artifactTableSettings":{"artifactTableSource":X}} becomes
        // {"type":"artifact-table","artifactSearchSettings":{"artifactSearchSource":X}}.
        if (settings.isPresent()) {
            Optional<JsonElement> source = getSubpath(settings.get(), SOURCE_OLD_ATTR);
            if (source.isPresent()) {
                settings.get().remove(SOURCE_OLD_ATTR);
                settings.get().add(SOURCE_NEW_ATTR, source.get());
            }
        }

        return customPage;
    }

    @Override
    public boolean shouldPerformDbOptimizationAfterMigration() {
        // Returning false skips the post-migration DB optimization.
        return false;
    }
}
