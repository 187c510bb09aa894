// Stand-in for the platform's local password check: the login must be a LOCAL user stored by the program, and the password must match its stored hash.
package com.daltetra.dip.security.auth;

import com.daltetra.gh.dao.UsersDAO;

import org.springframework.beans.factory.annotation.Autowired;

public class LocalUserCredentialsAuthenticator implements UserCredentialsAuthenticator {
    private final UsersDAO usersDAO;

    @Autowired
    public LocalUserCredentialsAuthenticator(UsersDAO usersDAO) {
        this.usersDAO = usersDAO;
    }

    /**
     * Returns the identity of the local user when the password matches; null when the login is not
     * a local user (another authenticator may know it); throws when it is a local user and the
     * password is wrong.
     */
    @Override
    public UserIdentity authenticate(String login, String password) throws UserAuthenticationException, ServerAuthenticationFailure {
        if (login == null || password == null) return null;
        UsersDAO.User u;
        try {
            u = usersDAO.getOrNull(login);
        } catch (Exception e) {
            throw new ServerAuthenticationFailure("Failed to read local users", e);
        }
        if (u == null || u.sourceType != UserSourceType.LOCAL) {
            return null;
        }
        boolean ok;
        try {
            ok = u.checkPassword(password);
        } catch (Exception e) {
            throw new ServerAuthenticationFailure("Failed to check the password", e);
        }
        if (!ok) {
            throw new UserAuthenticationException("Wrong login or password");
        }
        return new UserIdentity(UserSourceType.LOCAL, u.login);
    }
}
