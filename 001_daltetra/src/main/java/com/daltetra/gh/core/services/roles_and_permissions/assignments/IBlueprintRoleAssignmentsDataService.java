/*
 * Declares storage-level operations on blueprint role assignments by blueprint ID, with no
 * AuthCtx. It also declares a bulk removal of user containers across all stored records.
 */
package com.daltetra.gh.core.services.roles_and_permissions.assignments;

import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.security.UsersContainer;

import java.io.IOException;
import java.util.List;
import java.util.function.Predicate;

public interface IBlueprintRoleAssignmentsDataService {
    /**
     * Unlike the OrNull variant, this goes through the DAO's mandatory lookup for the ID.
     */
    BlueprintRoleAssignments getBlueprintRoleAssignments(String blueprintId) throws IOException;
    BlueprintRoleAssignments getBlueprintRoleAssignmentsOrNull(String blueprintId) throws IOException;
    List<BlueprintRoleAssignments> listBlueprintRoleAssignments() throws IOException;
    BlueprintRoleAssignments createBlueprintRoleAssignments(BlueprintRoleAssignments blueprintRoleAssignments) throws IOException;
    BlueprintRoleAssignments saveBlueprintRoleAssignments(BlueprintRoleAssignments blueprintRoleAssignments) throws IOException;
    /**
     * Deleting an unknown ID is rejected rather than ignored, and the stored record's roles are
     * locked before it is removed.
     */
    void deleteBlueprintRoleAssignments(String blueprintId) throws IOException;
    /**
     * Removes the user containers matching the filter from every rule of every blueprint role assignments.
     */
    void deleteUserContainersFromAllBlueprintRoleAssignments(Predicate<UsersContainer> userContainerFilter) throws IOException;
}
