/*
 * Pairs a set of assigned role IDs with one EffectivePermissionsItem.
 */
package com.daltetra.gh.core.models.roles;

import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;

import java.util.HashSet;
import java.util.Set;

public class AssignedRolesAndPermissionsCtx {
    public Set<String> assignedRoles = new HashSet<>();
    public EffectivePermissionsItem effectivePermissionsItem;

    public static AssignedRolesAndPermissionsCtx build(Set<String> assignedRoles, EffectivePermissionsItem effectivePermissionsItem) {
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = new AssignedRolesAndPermissionsCtx();
        // Copying into a new HashSet separates the roles from the caller's set. A null set throws
        // NullPointerException here. The permissions item on the next line is kept by reference.
        assignedRolesAndPermissionsCtx.assignedRoles = new HashSet<>(assignedRoles);
        assignedRolesAndPermissionsCtx.effectivePermissionsItem = effectivePermissionsItem;
        return assignedRolesAndPermissionsCtx;
    }
}
