/*
 * Admin-level handling of blueprint version migration paths: listing, reading, creating,
 * importing, saving, changing status and deleting. Each public method first calls
 * checkMayManageGovern on the caller's AuthCtx, so the permission check always comes before any
 * storage access. Write methods run under @GHWriteTransaction and reads run under
 * @GHReadonlyTransaction. The private perform methods hold the input rules: they check
 * identifiers, status and existence through the DAO and the validation service. They then hand the
 * path to the data service, which stores it and returns the copy it reads back.
 */
package com.daltetra.gh.core.services.migration_paths;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitException;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport.MigrationPathImportBehavior;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPathStatus;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.IBlueprintVersionMigrationPathValidationService;
import com.daltetra.gh.core.services.validation.errors.MissingReferenceException;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.migration_paths.IBlueprintVersionMigrationPathDAO;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.security.IPermissionsService;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Admin blueprint version migration paths services
 */
@Service
public class AdminBlueprintVersionMigrationPathsService implements IAdminBlueprintVersionMigrationPathsService {

    /**
     * Every public method uses this to check that the caller may manage governance before anything
     * else happens.
     */
    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private IBlueprintVersionMigrationPathsDataService blueprintVersionMigrationPathsDataService;

    /**
     * Used here only for existence checks; reads and writes go through the data service.
     */
    @Autowired
    private IBlueprintVersionMigrationPathDAO blueprintVersionMigrationPathDAO;

    /**
     * Checks a path's content before it is created or saved. During import, its
     * MissingReferenceException is handled separately from other failures.
     */
    @Autowired
    private IBlueprintVersionMigrationPathValidationService blueprintVersionMigrationPathValidationService;

    /**
     * List the blueprint version migration paths
     */
    @GHReadonlyTransaction
    @Override
    public List<BlueprintVersionMigrationPath> listBlueprintVersionMigrationPaths(AuthCtx authCtx) throws IOException, UnauthorizedException {
        // The permission check comes before the read, so a refused caller gets no data.
        permissionsService.checkMayManageGovern(authCtx);
        return blueprintVersionMigrationPathsDataService.listBlueprintVersionMigrationPaths();
    }

    /**
     * Get a blueprint version migration path.
     */
    @GHReadonlyTransaction
    @Override
    public BlueprintVersionMigrationPath getBlueprintVersionMigrationPath(AuthCtx authCtx, String migrationPathId)
            throws IOException, UnauthorizedException {
        permissionsService.checkMayManageGovern(authCtx);
        return blueprintVersionMigrationPathsDataService.getBlueprintVersionMigrationPath(migrationPathId);
    }

    /**
     * Create a blueprint version migration path.
     */
    @GHWriteTransaction
    @Override
    public BlueprintVersionMigrationPath createBlueprintVersionMigrationPath(AuthCtx authCtx,
                                                                             BlueprintVersionMigrationPath blueprintVersionMigrationPath,
                                                                             String newIdentifier)
            throws IOException, UnauthorizedException, LicenseLimitException {
        permissionsService.checkMayManageGovern(authCtx);
        // The creation rules live in performMigrationPathCreation, where newIdentifier becomes the
        // path's ID.
        return performMigrationPathCreation(blueprintVersionMigrationPath, newIdentifier);
    }

    /**
     * Import a blueprint version migration path
     */
    @GHWriteTransaction
    @Nullable
    @Override
    public BlueprintVersionMigrationPath importBlueprintVersionMigrationPath(AuthCtx authCtx,
                                                                             BlueprintVersionMigrationPath blueprintVersionMigrationPath,
                                                                             String blueprintId,
                                                                             MigrationPathImportBehavior migrationPathImportBehavior)
            throws IOException, UnauthorizedException, LicenseLimitException {
        permissionsService.checkMayManageGovern(authCtx);
        // May return null: with IGNORE_MIGRATION_ON_EXISTING_MIGRATION_OR_MISSING_VERSION, the
        // import is skipped instead of failing when the ID is already stored or validation reports
        // a missing reference.
        return performMigrationPathImport(blueprintVersionMigrationPath, blueprintId, migrationPathImportBehavior);
    }

    /**
     * Save a blueprint version migration path.
     */
    @GHWriteTransaction
    @Override
    public BlueprintVersionMigrationPath saveBlueprintVersionMigrationPath(AuthCtx authCtx,
                                                                           BlueprintVersionMigrationPath blueprintVersionMigrationPath,
                                                                           boolean dangerZoneAccepted)
            throws IOException, UnauthorizedException, LicenseLimitException {
        permissionsService.checkMayManageGovern(authCtx);
        // dangerZoneAccepted is passed to the data service, which refuses to overwrite a stored
        // ACTIVE path unless it is true.
        return performBlueprintVersionMigrationPathSave(blueprintVersionMigrationPath, dangerZoneAccepted);
    }

    /**
     * Update only the status of blueprint version migration path.
     */
    @GHWriteTransaction
    @Override
    public BlueprintVersionMigrationPath updateBlueprintVersionMigrationPathStatus(AuthCtx authCtx,
                                                                                   String blueprintVersionMigrationPathId,
                                                                                   BlueprintVersionMigrationPathStatus migrationPathStatus)
            throws UnauthorizedException, LicenseLimitException, IOException {
        permissionsService.checkMayManageGovern(authCtx);
        // Only the status changes, because the data service loads the stored path and keeps its
        // other fields.
        return performBlueprintVersionMigrationPathStatusUpdate(blueprintVersionMigrationPathId, migrationPathStatus);
    }

    /**
     * Delete a blueprint version migration path.
     */
    @GHWriteTransaction
    @Override
    public void deleteBlueprintVersionMigrationPath(AuthCtx authCtx, String migrationPathId) throws IOException, UnauthorizedException, LicenseLimitException {
        permissionsService.checkMayManageGovern(authCtx);
        // The ID goes straight to the data service, with no existence lookup first.
        blueprintVersionMigrationPathsDataService.deleteBlueprintVersionMigrationPath(migrationPathId);
    }

    /**
     * Builds a new path from caller input, which must arrive with a null id and DRAFT status. The
     * ID is then derived from newIdentifier, checked against stored IDs, and the whole path is
     * validated before it is stored. For example, an input with status ACTIVE fails before any ID
     * is built, and an input whose derived ID is already stored fails before validation runs.
     */
    private BlueprintVersionMigrationPath performMigrationPathCreation(BlueprintVersionMigrationPath blueprintVersionMigrationPath,
                                                                       String newIdentifier) throws IOException {
        if (blueprintVersionMigrationPath.id != null) {
            throw new ValidationException("blueprintVersionMigrationPath.id `" + blueprintVersionMigrationPath.id + "` cannot be set in creation");
        }
        if (blueprintVersionMigrationPath.status != BlueprintVersionMigrationPathStatus.DRAFT) {
            throw new ValidationException("Blueprint version migration path status must be set to DRAFT in creation, current status: " + blueprintVersionMigrationPath.status);
        }
        // The ID is set on the input object before the duplicate check and validation, so both of
        // them see the final ID.
        blueprintVersionMigrationPath.id = IdentifiersUtils.buildMigrationPathId(newIdentifier);
        if (blueprintVersionMigrationPathDAO.exists(blueprintVersionMigrationPath.id)) {
            throw new ValidationException("Blueprint version migration path ID already exists: " + blueprintVersionMigrationPath.id);
        }
        blueprintVersionMigrationPathValidationService.validateMigrationPath(blueprintVersionMigrationPath);
        return blueprintVersionMigrationPathsDataService.createBlueprintVersionMigrationPath(blueprintVersionMigrationPath);
    }

    /**
     * Content is validated before the existence check. An invalid path therefore fails with
     * ValidationException even when its ID is not stored, while a valid path with an unknown ID
     * gets NotFoundException.
     */
    private BlueprintVersionMigrationPath performBlueprintVersionMigrationPathSave(BlueprintVersionMigrationPath blueprintVersionMigrationPath,
                                                                                   boolean dangerZoneAccepted) throws IOException {
        blueprintVersionMigrationPathValidationService.validateMigrationPath(blueprintVersionMigrationPath);
        if (!blueprintVersionMigrationPathDAO.exists(blueprintVersionMigrationPath.id)) {
            throw new NotFoundException("Cannot find migration path: " + blueprintVersionMigrationPath.id);
        }
        return blueprintVersionMigrationPathsDataService.saveBlueprintVersionMigrationPath(blueprintVersionMigrationPath, dangerZoneAccepted);
    }

    /**
     * Checks both arguments and that the path exists before the data service changes the status.
     * The data service enforces the rule that a status cannot be set to DRAFT.
     */
    private BlueprintVersionMigrationPath performBlueprintVersionMigrationPathStatusUpdate(String blueprintVersionMigrationPathId,
                                                                                           BlueprintVersionMigrationPathStatus migrationPathStatus) throws IOException {
        // isBlank rejects null, empty and whitespace-only IDs alike.
        if (StringUtils.isBlank(blueprintVersionMigrationPathId)) {
            throw new ValidationException("blueprintVersionMigrationPathId is required");
        }
        if (migrationPathStatus == null) {
            throw new ValidationException("migrationPathStatus is required");
        }
        if (!blueprintVersionMigrationPathDAO.exists(blueprintVersionMigrationPathId)) {
            throw new NotFoundException("Blueprint version migration path not found: " + blueprintVersionMigrationPathId);
        }
        return blueprintVersionMigrationPathsDataService.updateBlueprintVersionMigrationPathStatus(blueprintVersionMigrationPathId, migrationPathStatus);
    }

    /**
     * Imports a path into blueprint blueprintId, keeping the id the path carries. The behavior
     * setting matters in two cases: an ID that is already stored, and a MissingReferenceException
     * from validation. With IGNORE_MIGRATION_ON_EXISTING_MIGRATION_OR_MISSING_VERSION both cases
     * return null; with any other value the error is thrown.
     */
    @Nullable
    private BlueprintVersionMigrationPath performMigrationPathImport(BlueprintVersionMigrationPath blueprintVersionMigrationPath,
                                                                     String blueprintId,
                                                                     MigrationPathImportBehavior migrationPathImportBehavior)
            throws IOException {
        if (blueprintVersionMigrationPathDAO.exists(blueprintVersionMigrationPath.id)) {
            if (migrationPathImportBehavior == MigrationPathImportBehavior.IGNORE_MIGRATION_ON_EXISTING_MIGRATION_OR_MISSING_VERSION) {
                return null;
            } else {
                throw new ValidationException("Blueprint version migration path ID already exists: " + blueprintVersionMigrationPath.id);
            }
        }
        // Any status sent with the import is overwritten, so an imported path is stored as DRAFT,
        // as created paths are.
        blueprintVersionMigrationPath.status = BlueprintVersionMigrationPathStatus.DRAFT;
        // This check sits outside the try block, so a blueprint mismatch is never turned into a
        // null result, whatever the behavior.
        ValidatorUtils.validateThat(Objects.equals(blueprintId, blueprintVersionMigrationPath.blueprintVersionIdFrom.blueprintId),
                "Current blueprint ID should match the migration path blueprint ID");
        try {
            blueprintVersionMigrationPathValidationService.validateMigrationPath(blueprintVersionMigrationPath);
        } catch (MissingReferenceException e) {
            if (migrationPathImportBehavior == MigrationPathImportBehavior.IGNORE_MIGRATION_ON_EXISTING_MIGRATION_OR_MISSING_VERSION) {
                return null;
            }
            throw e;
        }
        return blueprintVersionMigrationPathsDataService.createBlueprintVersionMigrationPath(blueprintVersionMigrationPath);
    }
}
