// Stand-in for the platform's user identity as given by an authentication source (source type + login).
package com.daltetra.dip.security.auth;

public class UserIdentity {
    public UserSourceType sourceType;
    public String login;

    public UserIdentity() {
    }

    public UserIdentity(UserSourceType sourceType, String login) {
        this.sourceType = sourceType;
        this.login = login;
    }

    @Override
    public String toString() {
        return "UserIdentity[sourceType=" + sourceType + ", login=" + login + "]";
    }
}
