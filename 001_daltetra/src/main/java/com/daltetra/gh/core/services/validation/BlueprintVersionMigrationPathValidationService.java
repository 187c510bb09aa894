/*
 * Checks a migration path between two blueprint versions. It first checks that the path ID is
 * present and well formed. It then checks that both version IDs are present and well formed. Next
 * it checks that both versions exist in storage. Finally it checks that both versions belong to
 * the same blueprint. The checks run in a fixed order, so the first rule that fails decides which
 * error the caller sees.
 */
package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.services.validation.errors.MissingReferenceException;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionDAO;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.utils.ValidatorUtils;

import java.io.IOException;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BlueprintVersionMigrationPathValidationService implements IBlueprintVersionMigrationPathValidationService {
    @Autowired
    private IBlueprintVersionDAO blueprintVersionDAO;

    @Override
    public void validateMigrationPath(BlueprintVersionMigrationPath migrationPath) throws IOException {
        // The null check comes before the format check, so a missing ID is reported as missing
        // rather than as invalid.
        ValidatorUtils.validateThat(migrationPath.id != null, "blueprintVersionMigrationPath.id is required");
        ValidatorUtils.validateThat(IdentifiersUtils.isValidBlueprintVersionMigrationPathId(migrationPath.id), "Invalid migration path ID: " + migrationPath.id);

        ValidatorUtils.validateThat(migrationPath.blueprintVersionIdTo != null, "Target blueprint version ID is required");
        // Both IDs are checked for null before validateBlueprintVersionId reads their fields.
        ValidatorUtils.validateThat(migrationPath.blueprintVersionIdFrom != null, "Source blueprint version ID is required");

        validateBlueprintVersionId(migrationPath.blueprintVersionIdTo);
        validateBlueprintVersionId(migrationPath.blueprintVersionIdFrom);

        // A ValidationException from either existence lookup is rethrown as
        // MissingReferenceException with the same message and cause. Callers can then tell a
        // dangling reference apart from malformed input.
        try {
            ValidatorUtils.validateThat(blueprintVersionDAO.exists(migrationPath.blueprintVersionIdFrom), "Source blueprint version target does not exists");
            ValidatorUtils.validateThat(blueprintVersionDAO.exists(migrationPath.blueprintVersionIdTo), "Target blueprint version target does not exists");
        } catch (ValidationException e) {
            throw new MissingReferenceException(e.getMessage(), e);
        }

        // This runs after the existence checks. Objects.equals also covers null blueprint IDs. For
        // example, moving from blueprint "A" to blueprint "B" fails here even when both versions
        // exist.
        ValidatorUtils.validateThat(Objects.equals(migrationPath.blueprintVersionIdTo.blueprintId, migrationPath.blueprintVersionIdFrom.blueprintId), "Cannot create a migration path between different blueprints");
    }

    /**
     * The version part is checked before the blueprint part, so when both are malformed the error
     * names the version ID.
     */
    private void validateBlueprintVersionId(BlueprintVersionId blueprintVersionId) {
        ValidatorUtils.validateThat(IdentifiersUtils.isValidBlueprintVersionId(blueprintVersionId.versionId), "Invalid referenced blueprint version ID: " + blueprintVersionId.versionId);
        ValidatorUtils.validateThat(IdentifiersUtils.isValidBlueprintId(blueprintVersionId.blueprintId), "Invalid referenced blueprint ID: " + blueprintVersionId.blueprintId);
    }
}
