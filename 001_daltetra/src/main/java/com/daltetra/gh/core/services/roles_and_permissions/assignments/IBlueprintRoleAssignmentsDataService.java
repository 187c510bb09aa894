package com.daltetra.gh.core.services.roles_and_permissions.assignments;

import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;

import java.io.IOException;
import java.util.List;

/**
 * Blueprint role assignment storage operations. No authorization is applied here; create and save
 * enforce absence or presence of the record.
 */
public interface IBlueprintRoleAssignmentsDataService {
    BlueprintRoleAssignments getBlueprintRoleAssignments(String blueprintId) throws IOException;
    BlueprintRoleAssignments getBlueprintRoleAssignmentsOrNull(String blueprintId) throws IOException;
    List<BlueprintRoleAssignments> listBlueprintRoleAssignments() throws IOException;
    BlueprintRoleAssignments createBlueprintRoleAssignments(BlueprintRoleAssignments blueprintRoleAssignments) throws IOException;
    BlueprintRoleAssignments saveBlueprintRoleAssignments(BlueprintRoleAssignments blueprintRoleAssignments) throws IOException;
    void deleteBlueprintRoleAssignments(String blueprintId) throws IOException;
}
