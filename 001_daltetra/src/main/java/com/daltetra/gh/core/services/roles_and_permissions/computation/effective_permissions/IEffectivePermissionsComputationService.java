package com.daltetra.gh.core.services.roles_and_permissions.computation.effective_permissions;

import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.roles.audit.RolesAndPermissionsAudit;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;
import com.daltetra.gh.core.services.roles_and_permissions.computation.assigned_roles.IUserBlueprintRoleAssignmentsComputationService;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Turns assigned roles into effective permissions at blueprint, blueprint version or artifact
 * level, recording each step in the given audit.
 */
public interface IEffectivePermissionsComputationService {

    EffectivePermissionsItem computeEffectivePermissionsAtBlueprintLevel(Set<String> assignedRoles, boolean isGovernArchitect, boolean isArtifactsSystemLockEnabledForBlueprint, boolean blueprintExists, @Nullable BlueprintPermissions configuredBlueprintPermissions, @Nullable BlueprintVersion blueprintVersion, RolesAndPermissionsAudit.PermissionsAudit permissionsAudit) throws IOException;

    EffectivePermissionsItem computeEffectivePermissionsAtBlueprintVersionLevel(Set<String> assignedRoles, boolean isGovernArchitect, boolean isArtifactsSystemLockEnabledForBlueprint, boolean blueprintExists, @Nullable BlueprintPermissions configuredBlueprintPermissions, @Nullable BlueprintVersion blueprintVersion, RolesAndPermissionsAudit.PermissionsAudit permissionsAudit) throws IOException;

    EffectivePermissionsItem computeEffectivePermissionsAtArtifactLevel(Set<String> assignedRoles, boolean isGovernArchitect, boolean isArtifactsSystemLockEnabledForBlueprint, boolean blueprintExists, @Nullable BlueprintPermissions configuredBlueprintPermissions, @Nullable BlueprintVersion blueprintVersion, RolesAndPermissionsAudit.PermissionsAudit permissionsAudit) throws IOException;

    /**
     * @return effective permissions keyed by user login or API key id
     */
    Map<String, EffectivePermissionsItem> computeAllUsersEffectivePermissionsAtArtifactLevel(List<IUserBlueprintRoleAssignmentsComputationService.UserLoginsAndAPIKeyIdsForRole> assignedRoles, Map<String, Boolean> isGovernArchitect, boolean systemLocked, boolean blueprintExists, @Nullable BlueprintPermissions configuredBlueprintPermissions, @Nullable BlueprintVersion blueprintVersion, RolesAndPermissionsAudit multipleUsersRolesAndPermissionsAudit) throws IOException;
}
