/*
 * Reads one JSON file from <folder>/daltetra_saved_model_version/ and upserts it under a new
 * migration action stamped with getMigrationTimestamp.
 */
package com.daltetra.gh.core.services.admin.migrations;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV11000AndV12199;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Migration for 12.1: refreshes only the default version of the daltetra_saved_model_version system
 * blueprint from the provided objects folder.
 */
public class MigrationV12100 extends Migration {

  @Override
  public void updateProvidedSystemObjects(IDBMigrationDAO dbMigrationDAO, @Nullable File providedObjectsFolder) throws IOException {
    // A null folder fails with ValidationException before the migration action is created.
    if (providedObjectsFolder == null) {
      throw new ValidationException("Migration " + getClass().getSimpleName() + " is expecting a provided object folder");
    }
    long migrationTS = getMigrationTimestamp();
    JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();
    // The action is created first so its id can be passed to the upsert that follows; both use the
    // same migrationTS.
    Long actionId = MigrationEntitiesUtilsBetweenV11000AndV12199.createMigrationAction(jdbcTemplate, migrationTS);
    MigrationEntitiesUtilsBetweenV11000AndV12199.upsertBlueprintVersion(jdbcTemplate,
        DKUFileUtils.build(providedObjectsFolder, "daltetra_saved_model_version", "blueprint_version_default.json"), "bp.system.daltetra_saved_model_version",
        "bv.system.default", actionId, migrationTS);
  }

  /**
   * Returns false, so no database optimization is requested after this migration.
   */
  @Override
  public boolean shouldPerformDbOptimizationAfterMigration() {
    return false;
  }
}
