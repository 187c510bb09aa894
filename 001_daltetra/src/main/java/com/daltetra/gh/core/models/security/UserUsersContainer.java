/*
 * A users container for a single user, identified by login. accept routes it to the visitor's user
 * overload, and equality and hashing depend only on the login.
 */
package com.daltetra.gh.core.models.security;

import com.daltetra.gh.core.visitors.IUsersContainerVisitor;

import java.util.Objects;

public class UserUsersContainer extends UsersContainer {
    /**
     * The JSON type tag for users, referenced from UsersContainer's PolyJSON mapping.
     */
    public static final String TYPE = "user";
    public String login;

    @Override
    public void accept(IUsersContainerVisitor usersContainerVisitor) {
        usersContainerVisitor.visit(this);
    }

    public static UserUsersContainer build(String login) {
        UserUsersContainer userUsersContainer = new UserUsersContainer();
        userUsersContainer.login = login;
        return userUsersContainer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UserUsersContainer)) return false;
        UserUsersContainer uuc = (UserUsersContainer) o;
        // Null-safe comparison on login alone; no other state takes part in equality.
        return Objects.equals(login, uuc.login);
    }

    @Override
    public int hashCode() {
        return Objects.hash(login);
    }
}
