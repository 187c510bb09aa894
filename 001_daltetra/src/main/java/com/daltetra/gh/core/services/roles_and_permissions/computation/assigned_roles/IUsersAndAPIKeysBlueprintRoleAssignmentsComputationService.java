/*
 * Computes, for an existing artifact, a list that pairs each role with the user logins and API key
 * ids that hold it on that artifact.
 */
package com.daltetra.gh.core.services.roles_and_permissions.computation.assigned_roles;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.roles.audit.RolesAndPermissionsAudit;

import java.io.IOException;
import java.util.List;

public interface IUsersAndAPIKeysBlueprintRoleAssignmentsComputationService {

    List<IUserBlueprintRoleAssignmentsComputationService.UserLoginsAndAPIKeyIdsForRole> computeUserLoginsAndAPIKeyIdsForRolesAtArtifactExistingLevel(EnrichedArtifact enrichedArtifact) throws IOException;
    /**
     * This overload also takes a full roles-and-permissions audit object, not only its
     * roles-assignments part.
     */
    List<IUserBlueprintRoleAssignmentsComputationService.UserLoginsAndAPIKeyIdsForRole> computeUserLoginsAndAPIKeyIdsForRolesAtArtifactExistingLevel(EnrichedArtifact enrichedArtifact, RolesAndPermissionsAudit rolesAndPermissionsAudit) throws IOException;
}
