/*
 * Contract for checking a migration path between two blueprint versions; storage lookups may throw
 * IOException.
 */
package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;

import java.io.IOException;

public interface IBlueprintVersionMigrationPathValidationService {
    void validateMigrationPath(BlueprintVersionMigrationPath migrationPath) throws IOException;
}
