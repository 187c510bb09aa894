// Stand-in for the platform's user attributes read from an external user source.
package com.daltetra.dip.security.auth;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class UserAttributes {
    public UserSourceType sourceType;
    public String login;
    public String displayName;
    public String email;
    public String userProfile;
    public boolean enabled = true;
    /** Group names as the source knows them. */
    public Set<String> sourceGroupNames = new HashSet<>();
    /** Local group names the source groups map to. */
    public Set<String> dkuGroupNames = new HashSet<>();

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserAttributes)) return false;
        UserAttributes u = (UserAttributes) o;
        return sourceType == u.sourceType && Objects.equals(login, u.login) && Objects.equals(displayName, u.displayName)
                && Objects.equals(email, u.email) && Objects.equals(sourceGroupNames, u.sourceGroupNames);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceType, login, displayName, email, sourceGroupNames);
    }
}
