/*
 * Contract for session storage: a session is added under a login, found by access or identity
 * token, and removed singly or all at once for a user.
 */
package com.daltetra.gh.dao;

import java.io.IOException;

public interface SessionsDAO {
    void addSession(String userLogin, UserSession userSession) throws IOException;

    void removeExistingSessionsForUser(String user) throws IOException;

    void removeSession(String accessToken) throws IOException;

    UserSession getUserLoginWithSession(String accessToken) throws IOException;

    UserSession getUserLoginWithIdentity(String identityToken) throws IOException;
}
