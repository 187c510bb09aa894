/*
 * A users container that names a role by its id. The visitor dispatch in accept and the equality
 * on roleId alone follow the same pattern as the other container kinds.
 */
package com.daltetra.gh.core.models.security;

import com.daltetra.gh.core.visitors.IUsersContainerVisitor;

import java.util.Objects;

public class RoleUsersContainer extends UsersContainer {
    /**
     * The JSON type tag for roles, used by the PolyJSON mapping on UsersContainer.
     */
    public static final String TYPE = "role";
    public String roleId;

    @Override
    public void accept(IUsersContainerVisitor usersContainerVisitor) {
        usersContainerVisitor.visit(this);
    }

    public static RoleUsersContainer build(String roleId) {
        RoleUsersContainer roleUsersContainer = new RoleUsersContainer();
        roleUsersContainer.roleId = roleId;
        return roleUsersContainer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RoleUsersContainer)) return false;
        RoleUsersContainer auc = (RoleUsersContainer) o;
        // Only roleId is compared, and two null ids count as equal.
        return Objects.equals(roleId, auc.roleId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(roleId);
    }
}
