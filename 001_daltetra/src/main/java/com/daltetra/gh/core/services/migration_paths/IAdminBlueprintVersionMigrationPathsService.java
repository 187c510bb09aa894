/*
 * Declares the administrative operations on blueprint version migration paths: list, get, create,
 * import, save, change status and delete. Every method takes the caller's AuthCtx and may throw
 * UnauthorizedException. Create, import, save, status change and delete also declare
 * LimitsStatusComputer.LicenseLimitException, while list and get do not.
 */
package com.daltetra.gh.core.services.migration_paths;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPathStatus;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

public interface IAdminBlueprintVersionMigrationPathsService {

    List<BlueprintVersionMigrationPath> listBlueprintVersionMigrationPaths(AuthCtx authCtx) throws IOException, UnauthorizedException;

    BlueprintVersionMigrationPath getBlueprintVersionMigrationPath(AuthCtx authCtx, String blueprintVersionMigrationPathId) throws IOException, UnauthorizedException;

    /**
     * Create and import take a change message; save and status update do not.
     */
    BlueprintVersionMigrationPath createBlueprintVersionMigrationPath(AuthCtx authCtx, BlueprintVersionMigrationPath path, String changeMessage) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException;

    /**
     * The result may be null, so callers must check it before use; importBehavior is passed as a
     * BlueprintVersionExport.MigrationPathImportBehavior value.
     */
    @Nullable
    BlueprintVersionMigrationPath importBlueprintVersionMigrationPath(AuthCtx authCtx, BlueprintVersionMigrationPath pathToImport, String changeMessage, BlueprintVersionExport.MigrationPathImportBehavior importBehavior) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException;

    /**
     * forceSave is passed in by the caller here; the data service's save method takes the same
     * flag.
     */
    BlueprintVersionMigrationPath saveBlueprintVersionMigrationPath(AuthCtx authCtx, BlueprintVersionMigrationPath path, boolean forceSave) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException;

    BlueprintVersionMigrationPath updateBlueprintVersionMigrationPathStatus(AuthCtx authCtx, String migrationPathId, BlueprintVersionMigrationPathStatus status) throws UnauthorizedException, LimitsStatusComputer.LicenseLimitException, IOException;

    void deleteBlueprintVersionMigrationPath(AuthCtx authCtx, String migrationPathId) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException;

}
