/*
 * Admin-only CRUD over blueprint role assignments, each run in a read-only or write transaction
 * according to whether it changes data. Every method first requires the caller to be a govern
 * architect through the permissions service, then hands the work to the data service. Create and
 * save also pass the incoming assignments through the validation service before anything is
 * stored. This class adds no state of its own; storage, lookup and the difference between the
 * throwing and the null-returning getters live in the data service.
 */
package com.daltetra.gh.core.services.roles_and_permissions.assignments;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.IRoleAssignmentsValidationService;
import com.daltetra.gh.security.IPermissionsService;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AdminBlueprintRoleAssignmentsService implements IAdminBlueprintRoleAssignmentsService {

    @Autowired
    private IBlueprintRoleAssignmentsDataService blueprintRoleAssignmentsDataService;
    @Autowired
    private IRoleAssignmentsValidationService blueprintRoleAssignmentsValidationService;
    @Autowired
    private IPermissionsService permissionsService;

    @Override
    @GHReadonlyTransaction
    public BlueprintRoleAssignments getBlueprintRoleAssignments(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException {
        // Passing the check first means an unauthorized caller gets UnauthorizedException before
        // the data service is touched.
        permissionsService.checkIsGovernArchitect(authCtx);

        return blueprintRoleAssignmentsDataService.getBlueprintRoleAssignments(blueprintId);
    }

    @Override
    @GHReadonlyTransaction
    public BlueprintRoleAssignments getBlueprintRoleAssignmentsOrNull(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException {
        permissionsService.checkIsGovernArchitect(authCtx);

        // Unlike getBlueprintRoleAssignments, this delegates to the data service's OrNull variant,
        // so a missing blueprint yields whatever that method returns instead of its lookup
        // behaviour.
        return blueprintRoleAssignmentsDataService.getBlueprintRoleAssignmentsOrNull(blueprintId);
    }

    @Override
    @GHReadonlyTransaction
    public List<BlueprintRoleAssignments> listBlueprintRoleAssignments(AuthCtx authCtx) throws IOException, UnauthorizedException {
        permissionsService.checkIsGovernArchitect(authCtx);

        return blueprintRoleAssignmentsDataService.listBlueprintRoleAssignments();
    }

    @Override
    @GHWriteTransaction
    public BlueprintRoleAssignments createBlueprintRoleAssignments(AuthCtx authCtx, BlueprintRoleAssignments blueprintRoleAssignments) throws IOException, UnauthorizedException {
        // The permission check runs before validation, so a non-architect gets
        // UnauthorizedException even for invalid input, and validation failures are only reported
        // to architects.
        permissionsService.checkIsGovernArchitect(authCtx);

        // Make sure the provided blueprint role assignments are valid
        blueprintRoleAssignmentsValidationService.validateBlueprintRoleAssignments(blueprintRoleAssignments);

        return blueprintRoleAssignmentsDataService.createBlueprintRoleAssignments(blueprintRoleAssignments);
    }

    @Override
    @GHWriteTransaction
    public BlueprintRoleAssignments saveBlueprintRoleAssignments(AuthCtx authCtx, BlueprintRoleAssignments blueprintRoleAssignments) throws IOException, UnauthorizedException {
        // The same order as create applies: authorize, validate, then persist, all inside one
        // write transaction so a failing step leaves nothing half-saved by this method.
        permissionsService.checkIsGovernArchitect(authCtx);

        // Make sure the provided blueprint role assignments are valid
        blueprintRoleAssignmentsValidationService.validateBlueprintRoleAssignments(blueprintRoleAssignments);

        return blueprintRoleAssignmentsDataService.saveBlueprintRoleAssignments(blueprintRoleAssignments);
    }

    @Override
    @GHWriteTransaction
    public void deleteBlueprintRoleAssignments(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException {
        permissionsService.checkIsGovernArchitect(authCtx);

        // No permission beyond govern architect and no validation is needed to delete; whatever
        // happens for an unknown blueprintId is decided by the data service.
        blueprintRoleAssignmentsDataService.deleteBlueprintRoleAssignments(blueprintId);
    }

    // ------------------------------------------------------------------------
    // Logger.
    private static final DKULogger logger = DKULogger.getLogger("gh.services.blueprint-role-assignments");
}
