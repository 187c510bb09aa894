/*
 * Computes a user's effective permissions on a blueprint by combining manager status, the
 * blueprint's permission scheme (or the configured default scheme), the scheme's "everyone" grants
 * and the grants of each role the user holds, then applying the system lock. The artifact-level
 * method is the core: it resolves the scheme, keeps the role entries matching the user's roles,
 * builds artifact permissions and, given a blueprint version, adds per-field permissions. The
 * blueprint and blueprint-version methods delegate to it and add read access for creators, and the
 * multi-user method calls it once per user. Each step records what it used in the audit object it
 * is given, whose configuration can cut merging short once a result is already complete.
 */
package com.daltetra.gh.core.services.roles_and_permissions.computation.effective_permissions;

import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.configuration.DefaultBlueprintPermissionsGovernConfiguration;
import com.daltetra.gh.core.models.configuration.GovernConfiguration;
import com.daltetra.gh.core.models.roles.audit.RolesAndPermissionsAudit;
import com.daltetra.gh.core.models.roles.permissions.ArtifactPermissionsItem;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;
import com.daltetra.gh.core.models.roles.permissions.FieldPermissionsItem;
import com.daltetra.gh.core.models.roles.permissions.PermissionsItem;
import com.daltetra.gh.core.services.configuration.IGovernConfigurationDataService;
import com.daltetra.gh.core.services.roles_and_permissions.computation.assigned_roles.IUserBlueprintRoleAssignmentsComputationService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Stateless apart from the injected configuration service, so one instance can serve concurrent
 * calls; all per-call state lives in the arguments and the audit objects.
 */
@Service
public class EffectivePermissionsComputationService implements IEffectivePermissionsComputationService {
    /**
     * Read only when no blueprint permissions are configured, to load the default scheme.
     */
    @Autowired
    private IGovernConfigurationDataService governConfigurationDataService;

    /**
     * Same result as the artifact-level computation, except that a create grant also yields read.
     */
    @Override
    @GHReadonlyTransaction
    public EffectivePermissionsItem computeEffectivePermissionsAtBlueprintLevel(final Set<String> assignedRoles,
                                                                                final boolean isGovernManager,
                                                                                final boolean isArtifactsSystemLockEnabledForBlueprint,
                                                                                final boolean blueprintExists,
                                                                                @Nullable final BlueprintPermissions configuredBlueprintPermissions,
                                                                                @Nullable final BlueprintVersion blueprintVersion,
                                                                                final RolesAndPermissionsAudit.PermissionsAudit permissionsAudit) throws IOException {
        // The delegate fills the audit, so the read-if-create adjustment below is not recorded
        // there.
        EffectivePermissionsItem effectivePermissions = computeEffectivePermissionsAtArtifactLevel(assignedRoles, isGovernManager, isArtifactsSystemLockEnabledForBlueprint, blueprintExists, configuredBlueprintPermissions, blueprintVersion, permissionsAudit);
        // users with 'create mode' artifact permission can also read the blueprint definition
        effectivePermissions.artifactPermissionsItem.read = effectivePermissions.artifactPermissionsItem.read || effectivePermissions.artifactPermissionsItem.create;
        return effectivePermissions;
    }

    /**
     * Identical to the blueprint-level method; both widen read with create after the
     * artifact-level computation.
     */
    @Override
    @GHReadonlyTransaction
    public EffectivePermissionsItem computeEffectivePermissionsAtBlueprintVersionLevel(final Set<String> assignedRoles,
                                                                                       final boolean isGovernManager,
                                                                                       final boolean isArtifactsSystemLockEnabledForBlueprint,
                                                                                       final boolean blueprintExists,
                                                                                       @Nullable final BlueprintPermissions configuredBlueprintPermissions,
                                                                                       @Nullable final BlueprintVersion blueprintVersion,
                                                                                       final RolesAndPermissionsAudit.PermissionsAudit permissionsAudit) throws IOException {
        // For example, a role granting only create ends up with create and read here, but only
        // create at artifact level.
        EffectivePermissionsItem effectivePermissions = computeEffectivePermissionsAtArtifactLevel(assignedRoles, isGovernManager, isArtifactsSystemLockEnabledForBlueprint, blueprintExists, configuredBlueprintPermissions, blueprintVersion, permissionsAudit);
        // users with 'create mode' artifact permission can also read the blueprint version definition
        effectivePermissions.artifactPermissionsItem.read = effectivePermissions.artifactPermissionsItem.read || effectivePermissions.artifactPermissionsItem.create;
        return effectivePermissions;
    }

    /**
     * Field permissions depend on the artifact result, because admin rights and the lock are
     * checked per field, so artifact permissions must be built first.
     */
    @Override
    @GHReadonlyTransaction
    public EffectivePermissionsItem computeEffectivePermissionsAtArtifactLevel(final Set<String> assignedRoles,
                                                                               final boolean isGovernManager,
                                                                               final boolean isArtifactsSystemLockEnabledForBlueprint,
                                                                               final boolean blueprintExists,
                                                                               @Nullable final BlueprintPermissions configuredBlueprintPermissions,
                                                                               @Nullable final BlueprintVersion blueprintVersion,
                                                                               final RolesAndPermissionsAudit.PermissionsAudit permissionsAudit) throws IOException {
        // When the blueprint does not exist no scheme is resolved, no default is loaded and
        // nothing is declared in the audit; the user then gets only manager rights, if any.
        final BlueprintPermissions blueprintPermissionsOrDefault = blueprintExists ? getBlueprintPermissionsOrDefault(configuredBlueprintPermissions, permissionsAudit) : null;
        // Keeps only the scheme entries whose role id is among the assigned roles, in the scheme
        // map's iteration order; assigned roles missing from the scheme add nothing, and an empty
        // assigned set gives an empty list.
        final List<Map.Entry<String, PermissionsItem>> matchingRolePermissions = (
                blueprintExists && blueprintPermissionsOrDefault != null ?
                        blueprintPermissionsOrDefault.rolePermissions.entrySet().stream()
                                .filter(e -> assignedRoles.contains(e.getKey())).collect(Collectors.toList()) :
                        Collections.emptyList()
        );

        // Passes only the artifact part of the audit, while the field step below receives the
        // whole permissions audit.
        EffectivePermissionsItem effectivePermissionsItem = buildArtifactPermissionsToPermissionsItem(isGovernManager, isArtifactsSystemLockEnabledForBlueprint, blueprintPermissionsOrDefault, matchingRolePermissions, permissionsAudit.artifactPermissionsAudit);

        // Without a blueprint version no field entries are added; shouldBreak receives whether the
        // user lacks all artifact permissions and, if it returns true, field computation is
        // skipped.
        if (blueprintVersion != null && !permissionsAudit.auditConfiguration.shouldBreak(effectivePermissionsItem.artifactPermissionsItem.hasNoPermissions())) {
            // only compute field-level permissions if the user has some kind of artifact-level permission.
            addFieldsPermissionsToPermissionsItem(effectivePermissionsItem, isGovernManager, isArtifactsSystemLockEnabledForBlueprint, blueprintPermissionsOrDefault, matchingRolePermissions, blueprintVersion, permissionsAudit);
        }
        return effectivePermissionsItem;
    }

    /**
     * Returns one result keyed by each login found in isGovernManager; the same blueprint version
     * and lock flag apply to every user.
     */
    @Override
    @GHReadonlyTransaction
    public Map<String, EffectivePermissionsItem> computeAllUsersEffectivePermissionsAtArtifactLevel(final List<IUserBlueprintRoleAssignmentsComputationService.UserLoginsAndAPIKeyIdsForRole> assignedRoles,
                                                                                                    final Map<String, Boolean> isGovernManager,
                                                                                                    final boolean systemLocked,
                                                                                                    final boolean blueprintExists,
                                                                                                    @Nullable final BlueprintPermissions configuredBlueprintPermissions,
                                                                                                    @Nullable final BlueprintVersion blueprintVersion,
                                                                                                    final RolesAndPermissionsAudit multipleUsersRolesAndPermissionsAudit) throws IOException {
        // Inverts the role-to-logins lists into login-to-roles sets.
        final Map<String, Set<String>> rolesPerUser = new HashMap<>();

        // For example, role A with logins u1 and u2 plus role B with u1 gives u1 {A, B} and u2
        // {A}; a login repeated within one role collapses in the set.
        for (IUserBlueprintRoleAssignmentsComputationService.UserLoginsAndAPIKeyIdsForRole loginsForRole : assignedRoles) {
            for (String userLogin : loginsForRole.userLogins) {
                rolesPerUser.computeIfAbsent(userLogin, u -> new HashSet<>()).add(loginsForRole.role.id);
            }
        }

        final Map<String, EffectivePermissionsItem> effectivePermissionsItems = new HashMap<>();
        // Resolved once against the shared audit and passed as the configured permissions to each
        // per-user call, so each per-user audit records it as blueprint permissions and the
        // default is never loaded again.
        final BlueprintPermissions blueprintPermissionsOrDefault = blueprintExists ? getBlueprintPermissionsOrDefault(configuredBlueprintPermissions, multipleUsersRolesAndPermissionsAudit.permissionsAudit) : null;
        // Only users present in isGovernManager get an entry; a login that appears only in the
        // role assignments is ignored, and a listed user with no roles gets an empty role set.
        for (String user : isGovernManager.keySet()) {
            final RolesAndPermissionsAudit.ByUserAudit perUserRolesAndPermissionsAudit = multipleUsersRolesAndPermissionsAudit.byUserAudit(user);
            // The Boolean from the map is unboxed, so each key needs a non-null value.
            effectivePermissionsItems.put(
                    user,
                    computeEffectivePermissionsAtArtifactLevel(
                            rolesPerUser.getOrDefault(user, Collections.emptySet()),
                            isGovernManager.get(user),
                            systemLocked,
                            blueprintExists,
                            blueprintPermissionsOrDefault,
                            blueprintVersion,
                            perUserRolesAndPermissionsAudit.permissionsAudit
                    )
            );
        }

        return effectivePermissionsItems;
    }

    /**
     * Falls back to the default blueprint permissions from the configuration if none are given. Declares in the audit which kind of blueprint permissions have been used
     */
    private BlueprintPermissions getBlueprintPermissionsOrDefault(@Nullable final BlueprintPermissions blueprintPermissions, final RolesAndPermissionsAudit.PermissionsAudit permissionAudit) throws IOException {
        // Assigned once in either branch, then stored in the audit and returned.
        final BlueprintPermissions usedBlueprintPermissions;
        if (blueprintPermissions == null) {
            // Marks the audit before loading the default, so the declaration is made even if
            // loading fails.
            permissionAudit.declareUsedDefaultPermissions();

            // The item stored under this key is cast to the default-permissions configuration
            // type; an item of another type raises ClassCastException.
            final GovernConfiguration defaultBpPermissionsGovernConfig = governConfigurationDataService.getConfigurationItem("default-blueprint-permissions");
            usedBlueprintPermissions = ((DefaultBlueprintPermissionsGovernConfiguration) defaultBpPermissionsGovernConfig).defaultBlueprintPermissions;
        } else {
            permissionAudit.declareUsedBPPermissions();
            usedBlueprintPermissions = blueprintPermissions;
        }

        // Records the scheme actually applied, whether configured or default.
        permissionAudit.usedBlueprintPermissions = usedBlueprintPermissions;

        return usedBlueprintPermissions;
    }

    /**
     * @return the artifact permissions associated with the user, whether it may be through
     * system lock mode, be manager, be granted "everyone" permissions, or by being member of a role and see its permissions in the blueprint
     * permission scheme
     */
    private EffectivePermissionsItem buildArtifactPermissionsToPermissionsItem(final boolean isGovernManager,
                                                                               final boolean systemLocked,
                                                                               @Nullable final BlueprintPermissions blueprintPermissions,
                                                                               final List<Map.Entry<String, PermissionsItem>> matchingRolePermissions,
                                                                               final RolesAndPermissionsAudit.ArtifactPermissionsAudit permissionsAudit) {
        // Stored before any merging so the audit reflects the inputs even when later steps are
        // skipped.
        permissionsAudit.isGovernManager = isGovernManager;
        permissionsAudit.systemLocked = systemLocked;

        // Managers start with every artifact permission and everyone else with none; the lock flag
        // is handed to the built item as well.
        EffectivePermissionsItem effectivePermissionsItem = isGovernManager ? EffectivePermissionsItem.build(ArtifactPermissionsItem.createWithAllPermissions(), systemLocked)
                :  EffectivePermissionsItem.build(ArtifactPermissionsItem.createWithNoPermissions(), systemLocked);

        // Everyone grants apply to any user whenever a scheme exists, but shouldBreak may skip
        // them when the item already has all permissions, as for a manager.
        if (blueprintPermissions != null && !permissionsAudit.auditConfiguration.shouldBreak(effectivePermissionsItem.artifactPermissionsItem.hasAllPermissions())) {
            effectivePermissionsItem.artifactPermissionsItem.mergeWith(blueprintPermissions.everyonePermissions.artifactPermissionsItem);
            permissionsAudit.addEveryonePermissions(blueprintPermissions.everyonePermissions.artifactPermissionsItem);
        }

        // Roles are merged in list order, stopping once shouldBreak reports that an already
        // complete item need not be extended.
        if (!permissionsAudit.auditConfiguration.shouldBreak(effectivePermissionsItem.artifactPermissionsItem.hasAllPermissions())) {
            for (Map.Entry<String, PermissionsItem> rolePermissionsItem : matchingRolePermissions) {
                effectivePermissionsItem.artifactPermissionsItem.mergeWith(rolePermissionsItem.getValue().artifactPermissionsItem);
                permissionsAudit.addRolePermissions(rolePermissionsItem.getValue().artifactPermissionsItem, rolePermissionsItem.getKey());
                if (permissionsAudit.auditConfiguration.shouldBreak(effectivePermissionsItem.artifactPermissionsItem.hasAllPermissions())) {
                    break;
                }
            }
        }

        // The admin check runs after every merge, so admin granted through everyone or any role
        // exempts the user; for example, a locked non-manager with read and write but no admin
        // keeps only read.
        if (systemLocked && !isGovernManager && !effectivePermissionsItem.artifactPermissionsItem.hasAdminPermission()) {
            // locked mode disables updates for users who are neither manager nor artifact admin
            effectivePermissionsItem.artifactPermissionsItem.create = false;
            effectivePermissionsItem.artifactPermissionsItem.delete = false;
            effectivePermissionsItem.artifactPermissionsItem.write = false;
            effectivePermissionsItem.artifactPermissionsItem.admin = false;
        }

        return effectivePermissionsItem;
    }

    /**
     * Adds the fields level permissions to the permission item
     */
    private void addFieldsPermissionsToPermissionsItem(final EffectivePermissionsItem effectivePermissionsItem,
                                                       final boolean isGovernManager,
                                                       final boolean isArtifactsSystemLockEnabledForBlueprint,
                                                       @Nullable final BlueprintPermissions blueprintPermissions,
                                                       final List<Map.Entry<String, PermissionsItem>> matchingRolePermissions,
                                                       final BlueprintVersion blueprintVersion,
                                                       final RolesAndPermissionsAudit.PermissionsAudit permissionsAudit) {
        // One field entry is produced per field definition of the version, keyed by its field id.
        for (String fieldId : blueprintVersion.fieldDefinitions.keySet()) {
            final RolesAndPermissionsAudit.FieldPermissionAudit fieldPermissionAudit = permissionsAudit.addFieldPermissionAudit(fieldId);

            // Starts from no field permissions and is replaced by all permissions for managers or
            // artifact admins.
            FieldPermissionsItem fieldPermissionsItem = FieldPermissionsItem.buildWithNoPermissions();

            fieldPermissionAudit.isGovernManager = isGovernManager;
            if (isGovernManager) {
                fieldPermissionsItem = FieldPermissionsItem.buildWithAllPermissions();
            }

            // Recorded for every field even though it only depends on the artifact result.
            fieldPermissionAudit.isArtifactAdmin = effectivePermissionsItem.artifactPermissionsItem.hasAdminPermission();

            // Applies to managers too, since the manager start already grants admin at artifact
            // level.
            if (effectivePermissionsItem.artifactPermissionsItem.hasAdminPermission()) {
                // admins can read and write everywhere
                fieldPermissionsItem = FieldPermissionsItem.buildWithAllPermissions();
            }

            // A field-specific everyone grant takes precedence; without one, the scheme's everyone
            // default read and write flags are merged instead.
            if (blueprintPermissions != null && !permissionsAudit.auditConfiguration.shouldBreak(fieldPermissionsItem.hasAllPermissions())) {
                if (blueprintPermissions.everyonePermissions.fieldPermissionsItems.containsKey(fieldId)) {
                    final FieldPermissionsItem everyonePermissions = blueprintPermissions.everyonePermissions.fieldPermissionsItems.get(fieldId);
                    fieldPermissionsItem.mergeWith(everyonePermissions);
                    fieldPermissionAudit.addEveryonePermissions(everyonePermissions);
                } else {
                    // Built from the everyone defaults, so a field with no everyone entry still
                    // gets the blueprint-wide default.
                    final FieldPermissionsItem defaultPermissions = FieldPermissionsItem.build(blueprintPermissions.everyonePermissions.fieldsDefaultRead, blueprintPermissions.everyonePermissions.fieldsDefaultWrite);
                    fieldPermissionsItem.mergeWith(defaultPermissions);
                    fieldPermissionAudit.addEveryoneFieldDefaultPermissions(defaultPermissions);
                }
            }

            // Each matching role contributes either its grant for this field or, when it has none,
            // its own default read and write flags.
            if (!permissionsAudit.auditConfiguration.shouldBreak(fieldPermissionsItem.hasAllPermissions())) {
                for (Map.Entry<String, PermissionsItem> rolePermissionsItem : matchingRolePermissions) {
                    final PermissionsItem permissionsItem = rolePermissionsItem.getValue();
                    if (permissionsItem.fieldPermissionsItems.containsKey(fieldId)) {
                        final FieldPermissionsItem rolePermissions = permissionsItem.fieldPermissionsItems.get(fieldId);
                        fieldPermissionsItem.mergeWith(rolePermissions);
                        fieldPermissionAudit.addRolePermissions(rolePermissions, rolePermissionsItem.getKey());
                    } else {
                        // Lets a role that lists no per-field grants still open every field
                        // through its defaults.
                        final FieldPermissionsItem roleDefaultPermissions = FieldPermissionsItem.build(permissionsItem.fieldsDefaultRead, permissionsItem.fieldsDefaultWrite);
                        fieldPermissionsItem.mergeWith(roleDefaultPermissions);
                        fieldPermissionAudit.addRoleDefaultPermissions(roleDefaultPermissions, rolePermissionsItem.getKey());
                    }

                    // Checked after each role so remaining roles can be skipped once the field
                    // item is complete.
                    if (permissionsAudit.auditConfiguration.shouldBreak(fieldPermissionsItem.hasAllPermissions())) {
                        break;
                    }
                }
            }

            // The lock removes only field write, never read, for users who are neither manager nor
            // artifact admin; for example, a locked non-admin with read and write on a field keeps
            // read only.
            if (isArtifactsSystemLockEnabledForBlueprint && !isGovernManager) {
                if (!effectivePermissionsItem.artifactPermissionsItem.hasAdminPermission()) {
                    fieldPermissionsItem.write = false;
                }
            }

            // Field ids are keys of the version's field map, so each field is stored once per
            // call.
            effectivePermissionsItem.fieldPermissionsItems.put(fieldId, fieldPermissionsItem);
        }
    }
}
