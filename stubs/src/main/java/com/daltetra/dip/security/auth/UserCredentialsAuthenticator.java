// Stand-in for the platform's login+password checker interface (local users, LDAP, PAM, custom).
package com.daltetra.dip.security.auth;

public interface UserCredentialsAuthenticator {
    /**
     * Checks the credentials. Returns the identity when they are accepted, null when this
     * authenticator does not handle the login (disabled, unknown user), and throws
     * UserAuthenticationException when it handles the login and the password is wrong.
     */
    UserIdentity authenticate(String login, String password) throws UserAuthenticationException, ServerAuthenticationFailure;
}
