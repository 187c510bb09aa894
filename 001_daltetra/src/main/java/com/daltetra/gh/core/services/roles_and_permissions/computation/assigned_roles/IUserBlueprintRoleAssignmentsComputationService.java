/*
 * Defines how the roles a user holds are computed at four scopes: blueprint, blueprint version,
 * existing artifact and deleted artifact. Each scope returns role names as a set of strings and
 * has an overload that also takes a roles-assignments audit object. A nested value type pairs a
 * role with the user logins and API key ids it is assigned to.
 */
package com.daltetra.gh.core.services.roles_and_permissions.computation.assigned_roles;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.enriched.EnrichedDeletedArtifact;
import com.daltetra.gh.core.models.roles.Role;
import com.daltetra.gh.core.models.roles.audit.RolesAndPermissionsAudit;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public interface IUserBlueprintRoleAssignmentsComputationService {
    Set<String> computeRolesAtBlueprintLevel(AuthCtx authCtx, EnrichedBlueprint enrichedBlueprint) throws IOException;
    Set<String> computeRolesAtBlueprintLevel(AuthCtx authCtx, EnrichedBlueprint enrichedBlueprint, RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit) throws IOException;
    Set<String> computeRolesAtBlueprintVersionLevel(AuthCtx authCtx, EnrichedBlueprintVersion enrichedBlueprintVersion) throws IOException;
    Set<String> computeRolesAtBlueprintVersionLevel(AuthCtx authCtx, EnrichedBlueprintVersion enrichedBlueprintVersion, RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit) throws IOException;
    Set<String> computeRolesAtArtifactExistingLevel(AuthCtx authCtx, EnrichedArtifact enrichedArtifact) throws IOException;
    Set<String> computeRolesAtArtifactExistingLevel(AuthCtx authCtx, EnrichedArtifact enrichedArtifact, RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit) throws IOException;
    Set<String> computeRolesAtArtifactDeletedLevel(AuthCtx authCtx, EnrichedDeletedArtifact deletedArtifact) throws IOException;
    Set<String> computeRolesAtArtifactDeletedLevel(AuthCtx authCtx, EnrichedDeletedArtifact deletedArtifact, RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit) throws IOException;

    /**
     * Links one role to the user logins and API key ids that hold it.
     */
    static class UserLoginsAndAPIKeyIdsForRole {
        public Role role;
        /**
         * The fields start as empty hash sets, but build replaces them with the caller's set
         * references, which may be null.
         */
        public Set<String> userLogins = Sets.newHashSet();
        public Set<String> apiKeyIds = Sets.newHashSet();

        /**
         * This is true when both sets are null or empty, because CollectionUtils treats null as
         * empty.
         */
        public boolean isEmpty() {
            return CollectionUtils.isEmpty(userLogins) && CollectionUtils.isEmpty(apiKeyIds);
        }

        /**
         * The given sets are stored as they are, so later changes the caller makes to them show
         * through this object.
         */
        public static UserLoginsAndAPIKeyIdsForRole build(Role role, Set<String> userLogins, Set<String> apiKeyIds) {
            UserLoginsAndAPIKeyIdsForRole userLoginsAndAPIKeyIdsForRole = new UserLoginsAndAPIKeyIdsForRole();
            userLoginsAndAPIKeyIdsForRole.role = role;
            userLoginsAndAPIKeyIdsForRole.userLogins = userLogins;
            userLoginsAndAPIKeyIdsForRole.apiKeyIds = apiKeyIds;

            return userLoginsAndAPIKeyIdsForRole;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null) {
                return false;
            }
            // Exact class equality is required, so an instance of a subclass never equals an
            // instance of this class.
            if (getClass() != object.getClass()) {
                return false;
            }
            UserLoginsAndAPIKeyIdsForRole other = (UserLoginsAndAPIKeyIdsForRole) object;
            return Objects.equals(role, other.role) &&
                    Objects.equals(userLogins, other.userLogins) &&
                    Objects.equals(apiKeyIds, other.apiKeyIds);
        }

        @Override
        public int hashCode() {
            // The hash covers the same three fields as equals. Changing the public sets after the
            // object is placed in a hash-based collection changes its hash.
            return Objects.hash(role, userLogins, apiKeyIds);
        }
    }
}
