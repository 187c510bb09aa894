/*
 * A users container that names a group by its name. Visitors reach it through accept, and equality
 * and hashing depend only on groupName, so containers with the same name collapse in sets.
 */
package com.daltetra.gh.core.models.security;

import com.daltetra.gh.core.visitors.IUsersContainerVisitor;

import java.util.Objects;

public class GroupUsersContainer extends UsersContainer {
    /**
     * The JSON type tag that the PolyJSON mapping on UsersContainer uses for groups.
     */
    public static final String TYPE = "group";
    public String groupName;

    @Override
    public void accept(IUsersContainerVisitor usersContainerVisitor) {
        usersContainerVisitor.visit(this);
    }

    public static GroupUsersContainer build(String groupName) {
        GroupUsersContainer groupUsersContainer = new GroupUsersContainer();
        groupUsersContainer.groupName = groupName;
        return groupUsersContainer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GroupUsersContainer)) return false;
        GroupUsersContainer guc = (GroupUsersContainer) o;
        // Null-safe comparison: two containers whose groupName is null count as equal.
        return Objects.equals(groupName, guc.groupName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupName);
    }
}
