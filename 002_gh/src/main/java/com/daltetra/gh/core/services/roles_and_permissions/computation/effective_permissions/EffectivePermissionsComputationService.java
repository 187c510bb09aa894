/*
 * Works out what a user may do on a blueprint's artifacts and on each field of a blueprint
 * version, recording every step in a caller-supplied audit object. The artifact level starts from
 * all permissions for a govern architect or none otherwise. It then merges the blueprint's
 * everyone permissions and the permissions of each configured role the user holds, and finally
 * strips create, delete, write and admin under a system lock. Field permissions are built the same
 * way per field of the version, using the artifact-level admin result, and fall back to the
 * everyone or role default read/write flags when a field has no explicit entry. The blueprint's
 * configured permissions are used when present, else the default-blueprint-permissions
 * configuration item, and a multi-user entry point resolves that once and reuses it for every
 * user.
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

@Service
public class EffectivePermissionsComputationService implements IEffectivePermissionsComputationService {

    @Autowired
    private IGovernConfigurationDataService governConfigurationDataService;

    /**
     * Runs the artifact-level computation, then forces read on whenever create ended up granted. A
     * locked non-admin user has create cleared before this line, so read is then left as the
     * merges set it.
     */
    @Override
    @GHReadonlyTransaction
    public EffectivePermissionsItem computeEffectivePermissionsAtBlueprintLevel(Set<String> assignedRoles,boolean isGovernArchitect, boolean isArtifactsSystemLockEnabledForBlueprint, boolean blueprintExists, @Nullable BlueprintPermissions configuredBlueprintPermissions, @Nullable BlueprintVersion blueprintVersion, RolesAndPermissionsAudit.PermissionsAudit permissionsAudit) throws IOException {
        EffectivePermissionsItem effectivePermissions = computeEffectivePermissionsAtArtifactLevel(assignedRoles, isGovernArchitect, isArtifactsSystemLockEnabledForBlueprint, blueprintExists, configuredBlueprintPermissions, blueprintVersion, permissionsAudit);
        // Read is granted when create has been granted
        effectivePermissions.artifactPermissionsItem.read |= effectivePermissions.artifactPermissionsItem.create;
        return effectivePermissions;
    }

    /**
     * Identical in body to the blueprint-level method, including the read-follows-create rule.
     */
    @Override
    @GHReadonlyTransaction
    public EffectivePermissionsItem computeEffectivePermissionsAtBlueprintVersionLevel(Set<String> assignedRoles, boolean isGovernArchitect, boolean isArtifactsSystemLockEnabledForBlueprint, boolean blueprintExists, @Nullable BlueprintPermissions configuredBlueprintPermissions, @Nullable BlueprintVersion blueprintVersion, RolesAndPermissionsAudit.PermissionsAudit permissionsAudit) throws IOException {
        EffectivePermissionsItem effectivePermissions = computeEffectivePermissionsAtArtifactLevel(assignedRoles, isGovernArchitect, isArtifactsSystemLockEnabledForBlueprint, blueprintExists, configuredBlueprintPermissions, blueprintVersion, permissionsAudit);
        // Read is granted when create has been granted
        effectivePermissions.artifactPermissionsItem.read |= effectivePermissions.artifactPermissionsItem.create;
        return effectivePermissions;
    }

    /**
     * Entry point shared by the other computations. The audit passed in is mutated throughout, so
     * each call needs its own audit object per user.
     */
    @Override
    @GHReadonlyTransaction
    public EffectivePermissionsItem computeEffectivePermissionsAtArtifactLevel(Set<String> assignedRoles, boolean isGovernArchitect, boolean isArtifactsSystemLockEnabledForBlueprint, boolean blueprintExists, @Nullable BlueprintPermissions configuredBlueprintPermissions, @Nullable BlueprintVersion blueprintVersion, RolesAndPermissionsAudit.PermissionsAudit permissionsAudit) throws IOException {
        // When the blueprint does not exist, no permissions object is resolved and the audit
        // records neither configured nor default use, so only the architect flag and the lock can
        // grant anything.
        BlueprintPermissions blueprintPermissionsOrDefault = blueprintExists ? getBlueprintPermissionsOrDefault(configuredBlueprintPermissions, permissionsAudit) : null;
        // Only role entries whose key is among the user's assigned roles are kept; assigned roles
        // with no entry in the permissions map contribute nothing. With no matches the list is
        // empty and only everyone permissions apply.
        List<Map.Entry<String, PermissionsItem>> matchingRolePermissions = blueprintExists && blueprintPermissionsOrDefault != null
                ? blueprintPermissionsOrDefault.rolePermissions.entrySet().stream().filter(e -> assignedRoles.contains(e.getKey())).collect(Collectors.toList())
                : Collections.emptyList();

        // This function will mutate the artifact permissions audit
        EffectivePermissionsItem effectivePermissionsItem = buildArtifactPermissionsToPermissionsItem(
                isGovernArchitect, isArtifactsSystemLockEnabledForBlueprint,
                blueprintPermissionsOrDefault, matchingRolePermissions, permissionsAudit.artifactPermissionsAudit);
        // If not blueprintVersion, do not add field permissions
        if (blueprintVersion == null || permissionsAudit.auditConfiguration.shouldBreak(effectivePermissionsItem.artifactPermissionsItem.hasNoPermissions())){
            // Field permissions are skipped when no version is given, or when the audit
            // configuration's shouldBreak returns true for "no artifact permissions". In those
            // cases fieldPermissionsItems is returned as built, with no field entries added here.
            return effectivePermissionsItem;
        }

        // Runs after the artifact-level result is final, because field computation reads its admin
        // flag, which the system lock may already have cleared.
        addFieldsPermissionsToPermissionsItem(effectivePermissionsItem,
                isGovernArchitect, isArtifactsSystemLockEnabledForBlueprint,
                blueprintPermissionsOrDefault, matchingRolePermissions, blueprintVersion, permissionsAudit);

        return effectivePermissionsItem;
    }


    /**
     * Result is keyed by the keys of isGovernArchitect; that map decides which users are
     * evaluated. The whole audit object hands out one per-user audit through byUserAudit.
     */
    @Override
    @GHReadonlyTransaction
    public Map<String, EffectivePermissionsItem> computeAllUsersEffectivePermissionsAtArtifactLevel(
            List<IUserBlueprintRoleAssignmentsComputationService.UserLoginsAndAPIKeyIdsForRole> assignedRoles,
            Map<String, Boolean> isGovernArchitect,
            boolean systemLocked,
            boolean blueprintExists,
            @Nullable BlueprintPermissions configuredBlueprintPermissions,
            @Nullable BlueprintVersion blueprintVersion,
            RolesAndPermissionsAudit multipleUsersRolesAndPermissionsAudit
    ) throws IOException {
        // Compute all roles per users
        Map<String, Set<String>> rolesPerUser = new HashMap<>();
        // Inverts role-to-logins into login-to-roles. Example: role A with logins [u1, u2] and
        // role B with [u1] gives u1 -> {A, B} and u2 -> {A}; a login listed twice under one role
        // collapses in the set. API key ids on the role entries are not read here.
        for (IUserBlueprintRoleAssignmentsComputationService.UserLoginsAndAPIKeyIdsForRole loginsForRole : assignedRoles){
            for (String userLogin : loginsForRole.userLogins){
                rolesPerUser.computeIfAbsent(userLogin, u -> new HashSet<>())
                        .add(loginsForRole.role.id);
            }
        }

        // Compute effective permissions per user
        Map<String, EffectivePermissionsItem> effectivePermissionsItems = new HashMap<>();
        // Resolved once for all users, so the default configuration item is read at most once, and
        // this decision is recorded on the shared permissionsAudit. Because a non-null object is
        // then passed down, each per-user audit records configured-permissions use even when the
        // default was taken.
        BlueprintPermissions blueprintPermissionsOrDefault = blueprintExists ? getBlueprintPermissionsOrDefault(configuredBlueprintPermissions, multipleUsersRolesAndPermissionsAudit.permissionsAudit) : null;
        // A user present only in assignedRoles gets no entry in the result. A user with no roles
        // gets an empty set and so only everyone permissions or architect status apply. Continuing
        // the example, keys {u1, u3} yield entries for u1 and u3 only.
        for (String user : isGovernArchitect.keySet()){
            RolesAndPermissionsAudit.ByUserAudit perUserRolesAndPermissionsAudit = multipleUsersRolesAndPermissionsAudit.byUserAudit(user);
            effectivePermissionsItems.put(
                    user,
                    computeEffectivePermissionsAtArtifactLevel(
                            rolesPerUser.getOrDefault(user, Collections.emptySet()),
                            isGovernArchitect.get(user),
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
     * Reads the default-blueprint-permissions configuration item and casts it to its
     * default-permissions subtype when none are configured. Either way, the audit gets the
     * matching declare call and keeps the object actually used.
     */
    private BlueprintPermissions getBlueprintPermissionsOrDefault(@Nullable BlueprintPermissions blueprintPermissions, RolesAndPermissionsAudit.PermissionsAudit permissionAudit) throws IOException {
        if (blueprintPermissions == null) {
            permissionAudit.declareUsedDefaultPermissions();
            GovernConfiguration defaultBpPermissionsGovernConfig = governConfigurationDataService.getConfigurationItem("default-blueprint-permissions");
            blueprintPermissions = ((DefaultBlueprintPermissionsGovernConfiguration)defaultBpPermissionsGovernConfig).defaultBlueprintPermissions;
        } else {
            permissionAudit.declareUsedBPPermissions();
        }
        permissionAudit.usedBlueprintPermissions = blueprintPermissions;
        return blueprintPermissions;
    }

    /**
     * Builds artifact-level permissions in a fixed order: the architect flag sets the starting
     * point, everyone permissions are merged, then each matching role, then the system lock
     * overrides. Both flags are copied into the audit first, so it reflects the inputs even when
     * later steps are skipped.
     */
    private EffectivePermissionsItem buildArtifactPermissionsToPermissionsItem(boolean isGovernArchitect, boolean systemLocked, @Nullable BlueprintPermissions blueprintPermissions, List<Map.Entry<String, PermissionsItem>> matchingRolePermissions, RolesAndPermissionsAudit.ArtifactPermissionsAudit permissionsAudit) {
        permissionsAudit.isGovernArchitect = isGovernArchitect;
        permissionsAudit.systemLocked = systemLocked;
        EffectivePermissionsItem effectivePermissionsItem =
                isGovernArchitect ?
                        EffectivePermissionsItem.build(ArtifactPermissionsItem.createWithAllPermissions(), systemLocked)
                        : EffectivePermissionsItem.build(ArtifactPermissionsItem.createWithNoPermissions(), systemLocked);
        // Shortcut: When no more permissions can be granted, we don't need to compute further
        //           Otherwise, we still are unsure whether the permission is granted or not
        //           In this case, we need to go through other entries

        // Blueprint Permissions
        if (blueprintPermissions != null && !permissionsAudit.auditConfiguration.shouldBreak(effectivePermissionsItem.artifactPermissionsItem.hasAllPermissions())) {
            // Everyone permissions are applied only when a permissions object was resolved, which
            // requires the blueprint to exist, and only when the audit configuration's shouldBreak
            // returns false for "already has all permissions".
            effectivePermissionsItem.artifactPermissionsItem.mergeWith(blueprintPermissions.everyonePermissions.artifactPermissionsItem);
            permissionsAudit.addEveryonePermissions(blueprintPermissions.everyonePermissions.artifactPermissionsItem);
        }
        // Role Permissions computation
        if(!permissionsAudit.auditConfiguration.shouldBreak(effectivePermissionsItem.artifactPermissionsItem.hasAllPermissions())){
            // Roles are visited in the order of the filtered entry list, which follows the
            // permissions map's iteration order. Stopping early only changes which roles are
            // written to the audit.
            for (Map.Entry<String, PermissionsItem> rolePermissionsItem : matchingRolePermissions) {
                    effectivePermissionsItem.artifactPermissionsItem.mergeWith(rolePermissionsItem.getValue().artifactPermissionsItem);
                    permissionsAudit.addRolePermissions(rolePermissionsItem.getValue().artifactPermissionsItem, rolePermissionsItem.getKey());
                // Optimise: Stop evaluating roles when all permissions are achieved
                if(permissionsAudit.auditConfiguration.shouldBreak(effectivePermissionsItem.artifactPermissionsItem.hasAllPermissions())){
                    break;
                }
            }
        }

        // Special case: create/delete/write/admin permissions are locked for non-governor, non-admin users if "system lock" is true.
        if (systemLocked && !isGovernArchitect && !effectivePermissionsItem.artifactPermissionsItem.hasAdminPermission()) {
            effectivePermissionsItem.artifactPermissionsItem.create = false;
            effectivePermissionsItem.artifactPermissionsItem.delete = false;
            effectivePermissionsItem.artifactPermissionsItem.write = false;
            effectivePermissionsItem.artifactPermissionsItem.admin = false;
        }
        return effectivePermissionsItem;
    }

    /**
     * Fills one FieldPermissionsItem per field of the version. Each field gets its own audit
     * entry, so no field's steps depend on another field's.
     */
    private void addFieldsPermissionsToPermissionsItem(EffectivePermissionsItem effectivePermissionsItem, boolean isGovernArchitect, boolean isArtifactsSystemLockEnabledForBlueprint, @Nullable BlueprintPermissions blueprintPermissions, List<Map.Entry<String, PermissionsItem>> matchingRolePermissions, BlueprintVersion blueprintVersion, RolesAndPermissionsAudit.PermissionsAudit permissionsAudit) {
        for (String fieldId : blueprintVersion.fieldDefinitions.keySet()) {
            RolesAndPermissionsAudit.FieldPermissionAudit fieldPermissionAudit = permissionsAudit.addFieldPermissionAudit(fieldId);
            FieldPermissionsItem fieldPermissionsItem = FieldPermissionsItem.buildWithNoPermissions();
            fieldPermissionAudit.isGovernArchitect = isGovernArchitect;
            // Both an architect and an artifact-level admin start from full field permissions. The
            // artifact admin flag already reflects the system lock, so a locked non-admin starts
            // from none.
            if (isGovernArchitect) {
                fieldPermissionsItem = FieldPermissionsItem.buildWithAllPermissions();
            }
            fieldPermissionAudit.isArtifactAdmin = effectivePermissionsItem.artifactPermissionsItem.hasAdminPermission();
            if (effectivePermissionsItem.artifactPermissionsItem.hasAdminPermission()) {
                fieldPermissionsItem = FieldPermissionsItem.buildWithAllPermissions();
            }

            // Blueprint permissions
            if (blueprintPermissions != null && !permissionsAudit.auditConfiguration.shouldBreak(fieldPermissionsItem.hasAllPermissions())){
                // An explicit everyone entry for the field replaces the everyone defaults for that
                // field; only when no entry exists are fieldsDefaultRead and fieldsDefaultWrite
                // used.
                if (blueprintPermissions.everyonePermissions.fieldPermissionsItems.containsKey(fieldId)) {
                    FieldPermissionsItem everyonePermissions = blueprintPermissions.everyonePermissions.fieldPermissionsItems.get(fieldId);
                    fieldPermissionsItem.mergeWith(everyonePermissions);
                    fieldPermissionAudit.addEveryonePermissions(everyonePermissions);
                } else {
                    FieldPermissionsItem defaultPermissions = FieldPermissionsItem.build(blueprintPermissions.everyonePermissions.fieldsDefaultRead, blueprintPermissions.everyonePermissions.fieldsDefaultWrite);
                    fieldPermissionsItem.mergeWith(defaultPermissions);
                    fieldPermissionAudit.addEveryoneFieldDefaultPermissions(defaultPermissions);
                }
            }

            // Role Permissions
            if(!permissionsAudit.auditConfiguration.shouldBreak(fieldPermissionsItem.hasAllPermissions())) {
                // Every matching role contributes something for each field: its explicit entry for
                // this field if it has one, otherwise its own default read/write flags. So a role
                // with fieldsDefaultRead set grants that read on every field it does not list.
                for (Map.Entry<String, PermissionsItem> rolePermissionsItem : matchingRolePermissions){
                    PermissionsItem permissionsItem = rolePermissionsItem.getValue();
                    if (permissionsItem.fieldPermissionsItems.containsKey(fieldId)) {
                        FieldPermissionsItem rolePermissions = permissionsItem.fieldPermissionsItems.get(fieldId);
                        fieldPermissionsItem.mergeWith(rolePermissions);
                        fieldPermissionAudit.addRolePermissions(rolePermissions, rolePermissionsItem.getKey());
                    } else {
                        FieldPermissionsItem roleDefaultPermissions = FieldPermissionsItem.build(permissionsItem.fieldsDefaultRead, permissionsItem.fieldsDefaultWrite);
                        fieldPermissionsItem.mergeWith(roleDefaultPermissions);
                        fieldPermissionAudit.addRoleDefaultPermissions(roleDefaultPermissions, rolePermissionsItem.getKey());
                    }

                    // Optimise: Stop evaluating roles when all permissions are achieved
                    if(permissionsAudit.auditConfiguration.shouldBreak(fieldPermissionsItem.hasAllPermissions())){
                        break;
                    }

                }
            }

            // Special case: field write permission is locked for non-governor, non-admin users if "system lock" is true.
            // Note that this case has precedence over Blueprint and Role permissions
            if (isArtifactsSystemLockEnabledForBlueprint && !isGovernArchitect && !effectivePermissionsItem.artifactPermissionsItem.hasAdminPermission()) {
                fieldPermissionsItem.write = false;
            }

            // Entries are keyed by field id, so each field of the version appears once in the
            // result.
            effectivePermissionsItem.fieldPermissionsItems.put(fieldId, fieldPermissionsItem);
        }
    }

}
