package com.daltetra.gh.core.models.security;

import com.daltetra.gh.core.visitors.IUsersContainerVisitor;

import java.util.Objects;

/**
 * Container for all users of a group
 */
public class GroupUsersContainer extends UsersContainer {

    /**
     * Type tag for group containers; it has to stay distinct from the other UsersContainer tags.
     */
    public static final String TYPE = "group";

    /**
     * The group name
     */
    public String groupName;

    @Override
    public void accept(IUsersContainerVisitor usersContainerVisitor) {
        // Double dispatch to the visitor overload taking a GroupUsersContainer.
        usersContainerVisitor.visit(this);
    }

    /**
     * Builds a container of users <=> group name
     * @param groupName The group name
     * @return A container of group users for a specific group
     */
    public static GroupUsersContainer build(String groupName) {
        GroupUsersContainer groupUsersContainer = new GroupUsersContainer();
        groupUsersContainer.groupName = groupName;
        return groupUsersContainer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GroupUsersContainer guc)) return false;
        // Two containers are equal exactly when their group names match; two null names also count
        // as equal.
        return Objects.equals(groupName, guc.groupName);
    }

    @Override
    public int hashCode() {
        // Hashes only groupName, matching equals.
        return Objects.hash(groupName);
    }

}
