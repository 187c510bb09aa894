/*
 * Gathers the identifiers named by users containers into four sets, one per kind, so that repeated
 * ids collapse. Callers feed either whole containers through the add overloads or raw ids and
 * collections through the addX methods. removeAll and addAll then apply set difference and union
 * to each kind in place, and both return this so calls can be chained.
 */
package com.daltetra.gh.core.models.security;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class UsersContainersExtraction {
    /**
     * These are public final fields, so the reference is fixed but the set contents can be read or
     * changed directly by callers.
     */
    public final Set<String> logins = new HashSet<>();
    public final Set<String> groupNames = new HashSet<>();
    public final Set<String> globalAPIKeyIds = new HashSet<>();
    public final Set<String> roleIds = new HashSet<>();

    public void add(UserUsersContainer userUsersContainer) {
        // HashSet accepts null, so a container with a null login adds a null entry here.
        addLogin(userUsersContainer.login);
    }

    public void add(GroupUsersContainer groupUsersContainer) {
        addGroupName(groupUsersContainer.groupName);
    }

    public void add(GlobalAPIKeyUsersContainer globalAPIKeyUsersContainer) {
        addGlobalApiKey(globalAPIKeyUsersContainer.globalAPIKeyId);
    }

    public void add(RoleUsersContainer roleUsersContainer) {
        addRoleId(roleUsersContainer.roleId);
    }

    public void addLogin(String login) {
        logins.add(login);
    }

    /**
     * Only the argument's elements are copied in; later changes to the passed collection do not
     * affect this set.
     */
    public void addLogins(Collection<String> logins) {
        this.logins.addAll(logins);
    }

    public void addGroupName(String groupName) {
        groupNames.add(groupName);
    }

    public void addGroupsNames(Collection<String> groupsNames) {
        groupNames.addAll(groupsNames);
    }

    public void addGlobalApiKey(String apiKey) {
        globalAPIKeyIds.add(apiKey);
    }

    public void addGlobalApiKeys(Collection<String> apiKeys) {
        globalAPIKeyIds.addAll(apiKeys);
    }

    public void addRoleId(String role) {
        roleIds.add(role);
    }

    public void addRoleIds(Collection<String> roles) {
        roleIds.addAll(roles);
    }

    /**
     * Mutates this object and leaves other unchanged. For example, logins {a,b} minus other.logins
     * {b} leaves {a}; the other three kinds are handled the same way.
     */
    public UsersContainersExtraction removeAll(UsersContainersExtraction other) {
        logins.removeAll(other.logins);
        groupNames.removeAll(other.groupNames);
        globalAPIKeyIds.removeAll(other.globalAPIKeyIds);
        roleIds.removeAll(other.roleIds);
        return this;
    }

    /**
     * An in-place union per kind. If other is this same object, each set simply stays the same.
     */
    public UsersContainersExtraction addAll(UsersContainersExtraction other) {
        logins.addAll(other.logins);
        groupNames.addAll(other.groupNames);
        globalAPIKeyIds.addAll(other.globalAPIKeyIds);
        roleIds.addAll(other.roleIds);
        return this;
    }

    /**
     * Returns true only when all four sets are empty.
     */
    public boolean isEmpty() {
        return logins.isEmpty() && groupNames.isEmpty() && globalAPIKeyIds.isEmpty() && roleIds.isEmpty();
    }
}
