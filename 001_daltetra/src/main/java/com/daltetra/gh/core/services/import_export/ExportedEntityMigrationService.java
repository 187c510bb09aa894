package com.daltetra.gh.core.services.import_export;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.import_export.ExportedEntity;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service to manage imports & exports migrations.
 * Responsible for providing major versions.
 * In order to migrate an exported entity, ensure you have referenced it in a service that create a map configuration which will be injected
 * into this service.
 */
@Service
public class ExportedEntityMigrationService implements IExportedEntityMigrationService {

    private Map<Class<?>, Map<Long, EntityMigration>> migrationOnImportConfig;

    /**
     * Initial DSS version. Any export without version will be considered as being at this version.
     */
    private static final long INITIAL_DSS_VERSION = 12199L;

    /**
     * The current DSS version number.
     */
    private final long currentDssVersion;

    @Autowired
    public ExportedEntityMigrationService(List<IExportedEntityMigrationConfigService> configServices) {
        // The conf_version string must parse as a long, otherwise startup fails with
        // NumberFormatException.
        this(Long.parseLong(DKUApp.getDSSVersion().conf_version), configServices);
    }

    @VisibleForTesting
    public ExportedEntityMigrationService(long currentDSSVersion, List<IExportedEntityMigrationConfigService> configServices) {
        this.currentDssVersion = currentDSSVersion;
        // Collectors.toMap throws IllegalStateException on a duplicate key, so two config services
        // returning the same target class make construction fail; each target class must have
        // exactly one config service.
        this.migrationOnImportConfig = configServices.stream()
                .collect(Collectors.toMap(IExportedEntityMigrationConfigService::getTargetClass,
                        IExportedEntityMigrationConfigService::getMigrationSteps));
    }

    @Override
    public <T> T unwrapAndMigrateExportedEntity(JsonObject object, Class<T> targetClass) throws IOException {
        return unwrapAndMigrateExportedEntity(object, targetClass, migrationOnImportConfig);
    }

    /**
     *
     * Unwrap json object from {@link ExportedEntity} if necessary, migrate to current version if required according to configuration map,
     * validate version number
     * @param object the json object to migrate. Can be an {@link ExportedEntity} or not
     * @param targetClass the target class for returned object
     * @param configurationMap the {@link com.daltetra.gh.core.services.import_export.ExportedEntityMigrationService.EntityMigration} for each { T type, Version step}
     * @param <T> the target type
     * @return the migrated object
     * @throws IOException when object can't be parsed from json
     * @throws ValidationException when the "dssVersion" property can't be parsed as a Long, or provided version is too old or too high
     */
    @VisibleForTesting
    protected <T> T unwrapAndMigrateExportedEntity(JsonObject object, Class<T> targetClass,
                                                   Map<Class<?>, Map<Long, EntityMigration>> configurationMap) throws IOException {

        JsonObject entity;
        long version;

        if (ExportedEntity.matches(object)) {
            // unwrap ExportedEntity to fetch version and get real data
            try {
                // Only a non-numeric value is turned into a ValidationException here. A missing
                // property or a non-primitive value fails in Gson with other exceptions.
                version = object.getAsJsonPrimitive("dssVersion").getAsLong();
            } catch (NumberFormatException e) {
                throw new ValidationException("Property 'dssVersion' can't be parsed as a Long");
            }
            // The wrapped payload is taken as-is and may be null if "entity" is absent. Migration
            // and parsing then operate on that value.
            entity = object.getAsJsonObject("entity");
        } else {
            // no version in import -> initial version
            version = INITIAL_DSS_VERSION;
            entity = object;
        }

        // validate the version provided to the import service
        validateObjectVersion(version);

        // Types with no registered config are parsed directly, with no migration, whatever their
        // version.
        if (configurationMap.containsKey(targetClass)) {
            // we have migration steps for the given type
            // apply all of the migrations that come after the provided version (excluded)
            entity = migrateToCurrent(version, entity, configurationMap.get(targetClass));
        }

        return JSON.parse(entity, targetClass);
    }

    @Override
    public <T> ExportedEntity<T> wrapToExportedEntity(T entity) {
        // Exports are always stamped with the running version, so reimporting on the same instance
        // applies no steps.
        return ExportedEntity.build(currentDssVersion, entity);
    }

    /**
     * Apply migrations the object according to the version provided and the given configuration map of migrations steps.
     * @param fromVersion the initial version of the object
     * @param obj the object to transform
     * @param migrationMap the map of migrations steps, associated with the type of the given object
     * @return the migrated object
     * @throws IOException if object can't be parsed
     */
    @VisibleForTesting
    protected JsonObject migrateToCurrent(Long fromVersion, JsonObject obj,
                                          Map<Long, EntityMigration> migrationMap) throws IOException {
        JsonObject result = obj;

        // Keys strictly greater than the entity version are applied in ascending order, so an
        // export at 12200 gets only the 12400 and 13300 steps. Each step receives the previous
        // step's output.
        List<Long> allMigrationsToApply = migrationMap.keySet().stream()
                .filter(version -> version > fromVersion)
                .distinct()
                .sorted(Long::compareTo)
                .collect(Collectors.toList());

        for (long version : allMigrationsToApply) {
            // The key comes from the map's own key set, so get never returns null here. A step
            // that throws IOException aborts the whole import, with no partial result returned.
            result = migrationMap.get(version).migrate(result);
        }

        return result;
    }

    /**
     * Validate that version provided made any sense...
     * @param objectVersion the given version number
     */
    private void validateObjectVersion(long objectVersion) {
        // Both bounds are inclusive. With current 13300, versions 12199 through 13300 are
        // accepted.
        ValidatorUtils.validateThat(objectVersion >= INITIAL_DSS_VERSION,
                "Invalid version for import (given: %s, expected >= %s)",
                objectVersion, INITIAL_DSS_VERSION);
        ValidatorUtils.validateThat(objectVersion <= currentDssVersion,
                "Invalid version for import (given: %s, expected <= %s)",
                objectVersion, currentDssVersion);
    }


    /**
     * Represents an step for entity migration
     */
    @FunctionalInterface
    public interface EntityMigration {
        /**
         * Migrate the given step to the next step
         * @param obj the object to migrate
         * @return the migrated object
         */
        JsonObject migrate(JsonObject obj) throws IOException;
    }


}
