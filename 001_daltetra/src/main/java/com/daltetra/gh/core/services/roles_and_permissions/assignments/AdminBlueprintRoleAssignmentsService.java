/*
 * Guards access to blueprint role assignments behind one permission check and hands storage to the
 * blueprint data service. Every public method first calls checkMayManageGovern on the caller's
 * AuthCtx, so a refused caller gets UnauthorizedException before any read or write starts. Reads
 * run under GHReadonlyTransaction. Create, save and delete run under GHWriteTransaction, and
 * create and save pass the payload through the validation service before it reaches the data
 * service.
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
    private static final DKULogger logger = DKULogger.getLogger("gh.services.blueprint-role-assignments");

    @Autowired
    private IBlueprintRoleAssignmentsDataService blueprintRoleAssignmentsDataService;

    /**
     * Checks the content of a payload on create and save. Whether the blueprint already has a
     * stored record is checked separately, in the data service.
     */
    @Autowired
    private IRoleAssignmentsValidationService blueprintRoleAssignmentsValidationService;

    @Autowired
    private IPermissionsService permissionsService;

    @Override
    @GHReadonlyTransaction
    public BlueprintRoleAssignments getBlueprintRoleAssignments(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException {
        // The permission check comes before the lookup, so the read only happens for callers
        // allowed to manage governance.
        permissionsService.checkMayManageGovern(authCtx);
        return blueprintRoleAssignmentsDataService.getBlueprintRoleAssignments(blueprintId);
    }

    @Override
    @GHReadonlyTransaction
    public BlueprintRoleAssignments getBlueprintRoleAssignmentsOrNull(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException {
        permissionsService.checkMayManageGovern(authCtx);
        // Unlike getBlueprintRoleAssignments, this delegates to the OrNull lookup, so a missing
        // record comes back as null rather than going through getMandatory.
        return blueprintRoleAssignmentsDataService.getBlueprintRoleAssignmentsOrNull(blueprintId);
    }

    @Override
    @GHReadonlyTransaction
    public List<BlueprintRoleAssignments> listBlueprintRoleAssignments(AuthCtx authCtx) throws IOException, UnauthorizedException {
        permissionsService.checkMayManageGovern(authCtx);
        return blueprintRoleAssignmentsDataService.listBlueprintRoleAssignments();
    }

    @Override
    @GHWriteTransaction
    public BlueprintRoleAssignments createBlueprintRoleAssignments(AuthCtx authCtx, BlueprintRoleAssignments blueprintRoleAssignments) throws IOException, UnauthorizedException {
        permissionsService.checkMayManageGovern(authCtx);
        // The order is permission, then payload validation, then the write. An invalid payload is
        // rejected before the data service locks or writes anything.
        blueprintRoleAssignmentsValidationService.validateBlueprintRoleAssignments(blueprintRoleAssignments);
        return blueprintRoleAssignmentsDataService.createBlueprintRoleAssignments(blueprintRoleAssignments);
    }

    @Override
    @GHWriteTransaction
    public BlueprintRoleAssignments saveBlueprintRoleAssignments(AuthCtx authCtx, BlueprintRoleAssignments blueprintRoleAssignments) throws IOException, UnauthorizedException {
        permissionsService.checkMayManageGovern(authCtx);
        // This follows the same order as create. The data service, not this class, rejects a save
        // for a blueprint that has no stored assignments.
        blueprintRoleAssignmentsValidationService.validateBlueprintRoleAssignments(blueprintRoleAssignments);
        return blueprintRoleAssignmentsDataService.saveBlueprintRoleAssignments(blueprintRoleAssignments);
    }

    @Override
    @GHWriteTransaction
    public void deleteBlueprintRoleAssignments(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException {
        permissionsService.checkMayManageGovern(authCtx);
        // Once the permission check passes, the data service rejects an unknown ID with a
        // ValidationException.
        blueprintRoleAssignmentsDataService.deleteBlueprintRoleAssignments(blueprintId);
    }
}
