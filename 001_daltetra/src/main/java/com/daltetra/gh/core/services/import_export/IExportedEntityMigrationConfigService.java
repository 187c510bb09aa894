package com.daltetra.gh.core.services.import_export;

import java.util.Map;

/**
 * Interface defining expected methods for a specific configuration Service for exported entity migrations.
 * Any implementation should be referenced into {@link com.daltetra.gh.core.services.import_export.configs} package and annotated
 * with {@link org.springframework.stereotype.Service} in order to be injected on {@link ExportedEntityMigrationService} constructor.
 */
public interface IExportedEntityMigrationConfigService {

    /**
     * Get the target class.
     * @return the Class that will be migrated
     */
    Class<?> getTargetClass();


    /**
     * Get the migration steps.
     * Each key of map is the version number,
     * the value function should migrate json object to the next version.
     * @return the migration steps of this configuration
     */
    Map<Long, ExportedEntityMigrationService.EntityMigration> getMigrationSteps();
}
