package com.daltetra.dip.security.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.daltetra.gh.dao.UsersDAO;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A password set through the program's own user code (UsersDAO.User.setSecurePassword) is
 * accepted by the local login check, and a wrong one is refused.
 */
class LocalUserCredentialsAuthenticatorTest {

    /** Users kept in a map; only the lookup the authenticator uses is answered. */
    private static UsersDAO usersDAOOf(Map<String, UsersDAO.User> users) {
        return (UsersDAO) Proxy.newProxyInstance(UsersDAO.class.getClassLoader(), new Class<?>[] { UsersDAO.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("getOrNull")) return users.get(args[0]);
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    @Test
    void passwordSetByTheProgramIsAcceptedAndWrongOneRefused() throws Exception {
        Map<String, UsersDAO.User> users = new HashMap<>();
        UsersDAO.User alice = new UsersDAO.User("alice", "first-password");
        alice.setSecurePassword("s3cret-Pass");
        users.put("alice", alice);
        LocalUserCredentialsAuthenticator auth = new LocalUserCredentialsAuthenticator(usersDAOOf(users));

        UserIdentity id = auth.authenticate("alice", "s3cret-Pass");
        assertNotNull(id);
        assertEquals("alice", id.login);
        assertEquals(UserSourceType.LOCAL, id.sourceType);

        assertThrows(UserAuthenticationException.class, () -> auth.authenticate("alice", "wrong-password"));
        // The former password no longer works, and an unknown login is left to other authenticators.
        assertThrows(UserAuthenticationException.class, () -> auth.authenticate("alice", "first-password"));
        assertNull(auth.authenticate("bob", "s3cret-Pass"));
    }
}
