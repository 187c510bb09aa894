// Stand-in for the platform's external user source interface (LDAP, Azure AD, SSO, custom): lookup, listing and provisioning settings.
package com.daltetra.dip.security.auth;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public interface UserSupplier {
    UserSourceType getUserSourceType();

    /** Whether this source is configured and enabled. */
    boolean isEnabled();

    default boolean canProvisionUserAtLoginTime() {
        return false;
    }

    default boolean canSyncOnDemand() {
        return false;
    }

    default boolean canFetchUsers() {
        return false;
    }

    /** Attributes of the user in this source, or null if unknown. */
    UserAttributes getUserAttributes(UserIdentity userIdentity) throws ServerAuthenticationFailure;

    default Set<UserAttributes> fetchUsers(UserQueryFilter filter) throws ServerAuthenticationFailure {
        throw new ServerAuthenticationFailure("Fetching users is not available for source " + getUserSourceType());
    }

    default List<String> fetchGroups() throws ServerAuthenticationFailure {
        return Collections.emptyList();
    }

    /** Maps the source's group names to local group names. */
    default Set<String> toDkuGroups(UserAttributes userAttributes) {
        return userAttributes.sourceGroupNames == null ? Collections.emptySet() : userAttributes.sourceGroupNames;
    }
}
