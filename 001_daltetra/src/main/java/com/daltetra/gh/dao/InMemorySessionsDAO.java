/*
 * Keeps user sessions in a map keyed by access token, guarded by the object's monitor so each call
 * sees a consistent map. Both lookups first purge expired sessions through cleanupExpired, which
 * reads the general security settings on every call. Lookup by access token also marks the session
 * as just used, which resets its idle clock. With single-session mode on, adding a session first
 * drops any session the same user already holds.
 */
package com.daltetra.gh.dao;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class InMemorySessionsDAO implements SessionsDAO {
    private static final DKULogger logger = DKULogger.getLogger("dku.sessions.memory");

    /**
     * Maps access token to session; adding a session whose token is already present replaces the
     * earlier one.
     */
    private final Map<String, UserSession> sessions = new HashMap<>();

    @Override
    public synchronized void addSession(String userLogin, UserSession ut) throws IOException {
        GeneralSettingsDAO.GeneralSettings gs = SpringUtils.getBean(GeneralSettingsDAO.class).getUnsafeAutoTXN();
        if (gs.security.forceSingleSessionPerUser) {
            // This runs under this method's lock, which removeExistingSessionsForUser re-enters.
            removeExistingSessionsForUser(userLogin);
        }
        // The login passed in overrides any user already on the session; granted and refreshed are
        // left as the caller set them, so with a positive total-time limit a session whose granted
        // is 0 is dropped at the next lookup.
        ut.user = userLogin;
        sessions.put(ut.accessToken, ut);
    }

    @Override
    public synchronized void removeSession(String accessToken) throws IOException {
        sessions.remove(accessToken);
    }

    @Override
    public synchronized UserSession getUserLoginWithSession(String accessToken) throws IOException {
        cleanupExpired();

        UserSession us = sessions.get(accessToken);
        if (us != null) {
            // Only this lookup refreshes; finding a session by identity token does not extend its
            // idle time.
            us.refreshed = System.currentTimeMillis();
        }
        return us;
    }

    @Override
    public UserSession getUserLoginWithIdentity(String identityToken) throws IOException {
        synchronized (this) {
            cleanupExpired();
            for (UserSession ut : sessions.values()) {
                if (ut.identityToken.contentEquals(identityToken)) {
                    return ut;
                }
            }
            return null;
        }
    }

    @Override
    public synchronized void removeExistingSessionsForUser(String user) {
        for (Iterator<Map.Entry<String, UserSession>> it = sessions.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, UserSession> e = it.next();
            UserSession ut = e.getValue();
            // A null user removes nothing.
            if (user != null && user.equals(ut.user)) {
                logger.info("Removing existing session for " + ut.user + " (force single session)");
                it.remove();
            }
        }
    }

    private synchronized void cleanupExpired() {
        try {
            GeneralSettingsDAO.GeneralSettings gs = SpringUtils.getBean(GeneralSettingsDAO.class).getUnsafeAutoTXN();
            long now = System.currentTimeMillis();
            for (Iterator<Map.Entry<String, UserSession>> it = sessions.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, UserSession> e = it.next();
                UserSession ut = e.getValue();
                // A limit of 0 or less turns that check off. With a 60-minute total limit, a
                // session granted at time g is removed once now passes g + 3,600,000 ms, however
                // recently it was used.
                if (gs.security.sessionsMaxTotalTimeMinutes > 0 &&
                        ut.granted + gs.security.sessionsMaxTotalTimeMinutes * 60 * 1000 < now) {
                    logger.info("Expiring user session for " + ut.user + " (grant expired)");
                    it.remove();
                    continue;
                } else {
                    if (gs.security.sessionsMaxIdleTimeMinutes > 0 &&
                            ut.refreshed + gs.security.sessionsMaxIdleTimeMinutes * 60 * 1000 < now) {
                        logger.info("Expiring user session for " + ut.user + " (refresh expired)");
                        it.remove();
                        continue;
                    }
                }
                // A forcedExpire of 0 means none; otherwise it is an absolute millisecond time,
                // checked even when both limits are off.
                if (ut.forcedExpire > 0 && ut.forcedExpire < now) {
                    logger.info("Expiring user session for " + ut.user + " (forced by token)");
                    it.remove();
                }
            }
        } catch (IOException e) {
            // The error is logged and swallowed, so the calling lookup goes ahead with the map as
            // it stands.
            logger.warn("Failed to expire user sessions", e);
        }
    }
}
