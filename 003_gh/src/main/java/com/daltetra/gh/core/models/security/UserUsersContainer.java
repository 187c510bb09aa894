package com.daltetra.gh.core.models.security;

import com.daltetra.gh.core.visitors.IUsersContainerVisitor;

import java.util.Objects;

/**
 * Container for the users of a single user, a degenerate case holding just that one user
 */
public class UserUsersContainer extends UsersContainer {

    /**
     * Type tag for single-user containers; it has to stay distinct from the other UsersContainer
     * tags.
     */
    public static final String TYPE = "user";

    /**
     * The username
     */
    public String login;

    @Override
    public void accept(IUsersContainerVisitor usersContainerVisitor) {
        // Double dispatch to the visitor overload taking a UserUsersContainer.
        usersContainerVisitor.visit(this);
    }

    /**
     * Builds a container of users <=> user login
     * @param login The user login
     * @return A container of users for a specific user
     */
    public static UserUsersContainer build(String login) {
        UserUsersContainer userUsersContainer = new UserUsersContainer();
        userUsersContainer.login = login;
        return userUsersContainer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UserUsersContainer uuc)) return false;
        // Only the login decides equality; two containers with a null login are equal.
        return Objects.equals(login, uuc.login);
    }

    @Override
    public int hashCode() {
        // Hashes only login, consistent with equals.
        return Objects.hash(login);
    }

}
