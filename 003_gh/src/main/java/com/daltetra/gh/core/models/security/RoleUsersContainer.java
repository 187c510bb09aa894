package com.daltetra.gh.core.models.security;

import com.daltetra.gh.core.visitors.IUsersContainerVisitor;

import java.util.Objects;

/**
 * Container for all users of a role
 */
public class RoleUsersContainer extends UsersContainer {

    /**
     * Type tag for role containers; it has to stay distinct from the other UsersContainer tags.
     */
    public static final String TYPE = "role";

    /**
     * The role ID
     */
    public String roleId;

    @Override
    public void accept(IUsersContainerVisitor usersContainerVisitor) {
        // Double dispatch to the visitor overload taking a RoleUsersContainer.
        usersContainerVisitor.visit(this);
    }

    /**
     * Builds a container of users <=> role ID
     * @param roleId The role ID
     * @return A container of role users for a specific role
     */
    public static RoleUsersContainer build(String roleId) {
        RoleUsersContainer roleUsersContainer = new RoleUsersContainer();
        roleUsersContainer.roleId = roleId;
        return roleUsersContainer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RoleUsersContainer auc)) return false;
        // Only the role ID decides equality; two null IDs count as equal.
        return Objects.equals(roleId, auc.roleId);
    }

    @Override
    public int hashCode() {
        // Hashes only roleId, consistent with equals.
        return Objects.hash(roleId);
    }

}
