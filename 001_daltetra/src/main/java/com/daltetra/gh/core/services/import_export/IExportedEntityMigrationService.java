package com.daltetra.gh.core.services.import_export;

import com.daltetra.gh.core.models.import_export.ExportedEntity;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * Service defining methods to export and import objects that may have changed in the past between DSS versions.
 *
 */
public interface IExportedEntityMigrationService {

    /**
     * Will migrate the given json object to its most recent state.
     * @param object the object to unwrap and migrate
     * @param targetClass the Class object to cast the object to
     * @param <T> the targeted type
     * @return the migrated object, cast to the given class
     * @throws IOException if json can't be parsed as the object
     */
    <T> T unwrapAndMigrateExportedEntity(JsonObject object, Class<T> targetClass) throws IOException;

    /**
     * Wrap the given entity into an ExportedEntity object.
     * @param entity the entity to wrap
     * @param <T> the entity type
     * @return the wrapped object
     */
    <T> ExportedEntity<T> wrapToExportedEntity(T entity);
}
