/*
 * Declares the governance-admin operations on blueprint role assignments: get, get-or-null, list,
 * create, save and delete. Each takes the caller's AuthCtx and can throw UnauthorizedException
 * when the caller is refused, or IOException from storage.
 */
package com.daltetra.gh.core.services.roles_and_permissions.assignments;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;

import java.io.IOException;
import java.util.List;

public interface IAdminBlueprintRoleAssignmentsService {
    BlueprintRoleAssignments getBlueprintRoleAssignments(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException;
    /**
     * Same lookup as the getter above, but yields null for a blueprint that has no stored
     * assignments.
     */
    BlueprintRoleAssignments getBlueprintRoleAssignmentsOrNull(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException;
    List<BlueprintRoleAssignments> listBlueprintRoleAssignments(AuthCtx authCtx) throws IOException, UnauthorizedException;
    BlueprintRoleAssignments createBlueprintRoleAssignments(AuthCtx authCtx, BlueprintRoleAssignments blueprintRoleAssignments) throws IOException, UnauthorizedException;
    BlueprintRoleAssignments saveBlueprintRoleAssignments(AuthCtx authCtx, BlueprintRoleAssignments blueprintRoleAssignments) throws IOException, UnauthorizedException;
    void deleteBlueprintRoleAssignments(AuthCtx authCtx, String blueprintId) throws IOException, UnauthorizedException;
}
