/*
 * Handles admin operations on blueprint version migration paths. Each public method first requires
 * the caller to be a govern architect, then does one of two things. List, get and delete go
 * straight to the data service. Create, import, save and status update go through a private
 * perform step, which checks ids, status and existence through the DAO and validation service
 * before writing. Reads run in a read-only transaction and writes in a write transaction. Creation
 * and import both leave a new path in DRAFT: creation rejects any other status, and import
 * overwrites it. Import can return null instead of failing, depending on the chosen import
 * behavior.
 */
package com.daltetra.gh.core.services.migration_paths;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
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

@Service
public class AdminBlueprintVersionMigrationPathsService implements IAdminBlueprintVersionMigrationPathsService {
    @Autowired private IPermissionsService permissionsService;
    @Autowired private IBlueprintVersionMigrationPathsDataService blueprintVersionMigrationPathsDataService;
    @Autowired private IBlueprintVersionMigrationPathDAO blueprintVersionMigrationPathDAO;
    @Autowired private IBlueprintVersionMigrationPathValidationService blueprintVersionMigrationPathValidationService;

    @Override
    @GHReadonlyTransaction
    public List<BlueprintVersionMigrationPath> listBlueprintVersionMigrationPaths(AuthCtx authCtx) throws IOException, UnauthorizedException {
        // The permission check comes before any data access, so an unauthorized caller gets
        // UnauthorizedException without anything being read.
        permissionsService.checkIsGovernArchitect(authCtx);
        return blueprintVersionMigrationPathsDataService.listBlueprintVersionMigrationPaths();
    }

    @Override
    @GHReadonlyTransaction
    public BlueprintVersionMigrationPath getBlueprintVersionMigrationPath(AuthCtx authCtx, String migrationPathId) throws IOException, UnauthorizedException{
        permissionsService.checkIsGovernArchitect(authCtx);
        return blueprintVersionMigrationPathsDataService.getBlueprintVersionMigrationPath(migrationPathId);
    }

    @Override
    @GHWriteTransaction
    public BlueprintVersionMigrationPath createBlueprintVersionMigrationPath(AuthCtx authCtx, BlueprintVersionMigrationPath blueprintVersionMigrationPath, String newIdentifier) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException {
        permissionsService.checkIsGovernArchitect(authCtx);
        return performMigrationPathCreation(blueprintVersionMigrationPath, newIdentifier);
    }

    @Override
    @GHWriteTransaction
    @Nullable
    public BlueprintVersionMigrationPath importBlueprintVersionMigrationPath(AuthCtx authCtx, BlueprintVersionMigrationPath blueprintVersionMigrationPath, String blueprintId, BlueprintVersionExport.MigrationPathImportBehavior migrationPathImportBehavior) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException {
        // A null result means the path was skipped under the ignore behavior, not that an empty
        // path was created.
        permissionsService.checkIsGovernArchitect(authCtx);
        return performMigrationPathImport(blueprintVersionMigrationPath, blueprintId, migrationPathImportBehavior);
    }

    @Override
    @GHWriteTransaction
    public BlueprintVersionMigrationPath saveBlueprintVersionMigrationPath(AuthCtx authCtx, BlueprintVersionMigrationPath blueprintVersionMigrationPath, boolean dangerZoneAccepted) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException {
        permissionsService.checkIsGovernArchitect(authCtx);
        return performBlueprintVersionMigrationPathSave(blueprintVersionMigrationPath, dangerZoneAccepted);
    }

    @Override
    @GHWriteTransaction
    public BlueprintVersionMigrationPath updateBlueprintVersionMigrationPathStatus(AuthCtx authCtx, String blueprintVersionMigrationPathId, BlueprintVersionMigrationPathStatus migrationPathStatus) throws UnauthorizedException, LimitsStatusComputer.LicenseLimitException, IOException {
        permissionsService.checkIsGovernArchitect(authCtx);
        return performBlueprintVersionMigrationPathStatusUpdate(blueprintVersionMigrationPathId, migrationPathStatus);
    }

    @Override
    @GHWriteTransaction
    public void deleteBlueprintVersionMigrationPath(AuthCtx authCtx, String migrationPathId) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException {
        permissionsService.checkIsGovernArchitect(authCtx);
        // Unlike save and status update, no DAO existence check runs in this class before delete,
        // so an unknown id is handled entirely by the data service.
        blueprintVersionMigrationPathsDataService.deleteBlueprintVersionMigrationPath(migrationPathId);
    }

    /* Creation */
    private BlueprintVersionMigrationPath performMigrationPathCreation(BlueprintVersionMigrationPath blueprintVersionMigrationPath, String newIdentifier) throws IOException {
        // The id is derived from newIdentifier below, so a client-supplied id is rejected rather
        // than silently replaced.
        if (blueprintVersionMigrationPath.id != null) {
            throw new ValidationException("blueprintVersionMigrationPath.id `" + blueprintVersionMigrationPath.id + "` cannot be set in creation");
        }
        if (blueprintVersionMigrationPath.status != BlueprintVersionMigrationPathStatus.DRAFT) {
            throw new ValidationException("Blueprint version migration path status must be set to DRAFT in creation, current status: " + blueprintVersionMigrationPath.status);
        }
        // This mutates the caller's object, so it carries the built id afterwards even if a later
        // check throws.
        blueprintVersionMigrationPath.id = IdentifiersUtils.buildMigrationPathId(newIdentifier);

        // The duplicate check has to follow id building because existence is tested on the derived
        // id, not on newIdentifier.
        if (blueprintVersionMigrationPathDAO.exists(blueprintVersionMigrationPath.id)) {
            throw new ValidationException("Blueprint version migration path ID already exists: " + blueprintVersionMigrationPath.id);
        }
        // Validation runs only after the id is assigned and the duplicate check has passed, so the
        // path is validated in the same state in which it is stored.
        blueprintVersionMigrationPathValidationService.validateMigrationPath(blueprintVersionMigrationPath);
        return blueprintVersionMigrationPathsDataService.createBlueprintVersionMigrationPath(blueprintVersionMigrationPath);
    }

    /* Save */
    private BlueprintVersionMigrationPath performBlueprintVersionMigrationPathSave(BlueprintVersionMigrationPath blueprintVersionMigrationPath, boolean dangerZoneAccepted) throws IOException {
        // Validation precedes the existence check, so an invalid payload for an unknown id fails
        // with ValidationException rather than NotFoundException. Save places no restriction on
        // status, and dangerZoneAccepted is passed through unchanged.
        blueprintVersionMigrationPathValidationService.validateMigrationPath(blueprintVersionMigrationPath);
        if (!blueprintVersionMigrationPathDAO.exists(blueprintVersionMigrationPath.id)) {
            throw new NotFoundException("Cannot find migration path: " + blueprintVersionMigrationPath.id);
        }
        return blueprintVersionMigrationPathsDataService.saveBlueprintVersionMigrationPath(blueprintVersionMigrationPath, dangerZoneAccepted);
    }

    /* Update status */
    private BlueprintVersionMigrationPath performBlueprintVersionMigrationPathStatusUpdate(String blueprintVersionMigrationPathId, BlueprintVersionMigrationPathStatus migrationPathStatus) throws IOException {
        // isBlank rejects null, empty and whitespace-only ids, for example "   ".
        if (StringUtils.isBlank(blueprintVersionMigrationPathId)) {
            throw new ValidationException("blueprintVersionMigrationPathId is required");
        }
        if (migrationPathStatus == null) {
            throw new ValidationException("migrationPathStatus is required");
        }
        // Only presence and existence are checked here; the status value is passed on as given,
        // with no check here on which transitions are allowed.
        if (!blueprintVersionMigrationPathDAO.exists(blueprintVersionMigrationPathId)) {
            throw new NotFoundException("Blueprint version migration path not found: " + blueprintVersionMigrationPathId);
        }
        return blueprintVersionMigrationPathsDataService.updateBlueprintVersionMigrationPathStatus(blueprintVersionMigrationPathId, migrationPathStatus);
    }

    /* Import */
    @Nullable
    private BlueprintVersionMigrationPath performMigrationPathImport(BlueprintVersionMigrationPath blueprintVersionMigrationPath, String blueprintId, BlueprintVersionExport.MigrationPathImportBehavior migrationPathImportBehavior) throws IOException {
        // Unlike creation, import keeps the id carried by the export. An existing id yields null
        // under the ignore behavior and a ValidationException under any other behavior.
        if (blueprintVersionMigrationPathDAO.exists(blueprintVersionMigrationPath.id)) {
            if (migrationPathImportBehavior == BlueprintVersionExport.MigrationPathImportBehavior.IGNORE_MIGRATION_ON_EXISTING_MIGRATION_OR_MISSING_VERSION) {
                return null;
            }
            throw new ValidationException("Blueprint version migration path ID already exists: " + blueprintVersionMigrationPath.id);
        }
        // Whatever status the export carried is overwritten, so an imported path never arrives
        // ACTIVE.
        blueprintVersionMigrationPath.status = BlueprintVersionMigrationPathStatus.DRAFT;

        // The path's source blueprint must be the blueprint being imported into. For example,
        // importing into blueprint "b1" a path whose blueprintVersionIdFrom.blueprintId is "b2"
        // fails here.
        ValidatorUtils.validateThat(Objects.equals(blueprintId, blueprintVersionMigrationPath.blueprintVersionIdFrom.blueprintId), "Current blueprint ID should match the migration path blueprint ID");

        // Only MissingReferenceException can be tolerated, and only under the ignore behavior. Any
        // other validation error propagates and aborts the import.
        try {
            blueprintVersionMigrationPathValidationService.validateMigrationPath(blueprintVersionMigrationPath);
        } catch (MissingReferenceException e) {
            if (migrationPathImportBehavior == BlueprintVersionExport.MigrationPathImportBehavior.IGNORE_MIGRATION_ON_EXISTING_MIGRATION_OR_MISSING_VERSION) {
                return null;
            } else {
                throw e;
            }
        }
        // This is reached only when the id is new, the blueprint matches and validation passed.
        return blueprintVersionMigrationPathsDataService.createBlueprintVersionMigrationPath(blueprintVersionMigrationPath);
    }
}
