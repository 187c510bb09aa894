// Stand-in for the platform's filter used when fetching users from an external source.
package com.daltetra.dip.security.auth;

public class UserQueryFilter {
    public String groupName;
    public String login;
    public String email;

    public UserQueryFilter() {
    }

    public UserQueryFilter(String groupName, String login, String email) {
        this.groupName = groupName;
        this.login = login;
        this.email = email;
    }
}
