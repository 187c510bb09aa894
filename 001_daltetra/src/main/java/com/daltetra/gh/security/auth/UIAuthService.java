/*
 * Issues browser session cookies for UI logins and works out who the caller is on each request. In
 * local mode the caller is found through a session cookie; in SaaS mode through a remote access
 * token; either way an internal API key header is the fallback. Each browser request is also
 * checked against an XSRF token derived from the session's access token and salt. createSession
 * persists a UserSession through SessionsDAO and returns identity and access cookies. The getUser
 * and getMandatoryUser variants parse cookies and headers, then funnel into getUserInternal.
 * setXSRFCookie publishes the expected XSRF token, which the client echoes in the X-XSRF-TOKEN
 * header or a websocket subprotocol. The ipBoundSessions flag, read once at bean initialisation,
 * controls whether session creation records the client IP and whether lookups check it.
 */
package com.daltetra.gh.security.auth;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.gh.dao.SessionsDAO;
import com.daltetra.gh.dao.UserSession;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.NotLoggedInException;
import com.daltetra.gh.server.services.InternalAPIKeysService;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dip.utils.DKULogger;
import org.eclipse.jetty.websocket.api.UpgradeRequest;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.security.GHAuthCtx;
import com.daltetra.gh.server.services.UsersService;
import com.daltetra.gh.server.services.licensing.SAASInstanceService;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UIAuthService {

    @Autowired
    private SessionsDAO sessionsDAO;

    @Autowired
    private UsersDAO usersDAO;

    @Autowired
    private InternalAPIKeysService internalApiKeysService;

    @Autowired
    private SAASInstanceService saasInstanceService;

    @Autowired
    private UsersService usersService;

    @Autowired
    private GeneralSettingsDAO gsDAO;

    @Autowired
    private LicenseStatusService licenseStatusService;

    /**
     * Cookie name prefixes; the getters below append a per-instance suffix, so cookies of
     * different instances on one host carry different names.
     */
    public static final String ACCESS_TOKEN_COOKIE_PREFIX = "dss_access_token_";
    public static final String IDENTITY_TOKEN_COOKIE_PREFIX = "dss_identity_token_";
    public static final String SAAS_ACCESS_TOKEN_COOKIE = "dss_saas_access_token";
    public static final String XSRF_TOKEN_HEADER = "X-XSRF-TOKEN";
    public static final String XSRF_TOKEN_COOKIE_PREFIX = "dss_xsrf_token_";
    public static final String PKCE_CODE_VERIFIER_COOKIE_NAME = "pkce_code_verifier";
    private static final String SAME_SITE_ATTRIBUTE = "SameSite";
    private static final String NONE_VALUE = "None";


    /**
     * Chooses how a websocket upgrade supplies its XSRF token; read on each call of
     * getMandatoryUser(UpgradeRequest).
     */
    public enum WebSocketXsrfStrategy {
        NONE, SUBPROTOCOL
    }

    /**
     * Set only by readSettings. When true, createSession stores the client's original IP and
     * getLocalSession rejects sessions seen from another IP.
     */
    private boolean ipBoundSessions;

    @PostConstruct
    public void readSettings() {
        ipBoundSessions = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().security.ipBoundSessions;
        if (ipBoundSessions) {
            logger.info("Enabling IP-bound sessions");
        }
    }

    /**
     * Maps a remote access token to its access summary, holds at most 500 entries and expires each
     * one 10 minutes after write. Results without access are cached too, so a denied token stays
     * denied until its entry expires.
     */
    private Cache<String, SAASInstanceService.UserAccessSummary> cachedSAASCredentials = CacheBuilder.newBuilder().maximumSize(500).expireAfterWrite(10, TimeUnit.MINUTES).build();

    /**
     * The suffix is the 32-character hex MD5 of the instance id, so the name is
     * "dss_access_token_" followed by 32 hex digits, stable for a given instance.
     */
    public static String getAccessCookieName() {
        return ACCESS_TOKEN_COOKIE_PREFIX + DigestUtils.md5Hex(ApplicationConfigurator.dipInstanceId());
    }

    public static String getIdentityCookieName() {
        return IDENTITY_TOKEN_COOKIE_PREFIX + DigestUtils.md5Hex(ApplicationConfigurator.dipInstanceId());
    }

    public static String getXSRFCookieName() {
        return XSRF_TOKEN_COOKIE_PREFIX + DigestUtils.md5Hex(ApplicationConfigurator.dipInstanceId());
    }


    /**
     * Generates fresh access and identity tokens plus an XSRF salt and persists the session. It
     * then returns the identity cookie first and the access cookie second; the caller must attach
     * them to the response. If IP binding is on but no audit context or original IP is available,
     * it throws IOException before anything is stored.
     */
    public List<Cookie> createSession(String userLogin) throws IOException {

        List<Cookie> ret = new ArrayList<>();

        UserSession userSession = new UserSession();
        userSession.accessToken = SecretKeyGenerator.generate();
        userSession.identityToken = SecretKeyGenerator.generate();
        userSession.xsrfTokenSalt = SecretKeyGenerator.generate(8);
        userSession.granted = System.currentTimeMillis();
        userSession.refreshed = System.currentTimeMillis();

        if (ipBoundSessions) {
            AuditContextBase.AuditContextData acd = AuditContextBase.getContextData();
            if (acd == null) { // this should never happen, as long as we are in an HTTP interaction context
                logger.error("No AuditContextData, cannot assign session IP");
                throw new IOException("Unable to create session");
            }
            String userOriginalIP = acd.originalIP;
            if (userOriginalIP == null) { // same thing as above
                logger.error("No originalIP in AuditContextData, cannot assign session IP");
                throw new IOException("Unable to create session");
            }
            userSession.ip = userOriginalIP;
        }

        // The session is stored before the cookies are built, so the token values handed to the
        // client already resolve in SessionsDAO.
        sessionsDAO.addSession(userLogin, userSession);

        Cookie ic = new Cookie(getIdentityCookieName(), userSession.identityToken);
        // Unlike the XSRF cookie set in setXSRFCookie, both token cookies are HttpOnly, so page
        // scripts cannot read them.
        ic.setHttpOnly(true);
        ic.setSecure(ApplicationConfigurator.secureCookies());
        // SameSite=None is added only when configured; otherwise the container's default SameSite
        // handling applies.
        if (ApplicationConfigurator.sameSiteNoneCookies()) {
            ic.setAttribute(SAME_SITE_ATTRIBUTE, NONE_VALUE);
        }
        ic.setPath("/");
        ret.add(ic);

        Cookie c = new Cookie(getAccessCookieName(), userSession.accessToken);
        c.setHttpOnly(true);
        c.setSecure(ApplicationConfigurator.secureCookies());
        if (ApplicationConfigurator.sameSiteNoneCookies()) {
            c.setAttribute(SAME_SITE_ATTRIBUTE, NONE_VALUE);
        }
        c.setPath("/");
        ret.add(c);

        return ret;
    }

    /**
     * Convenience overload that adds every cookie from createSession(String) to the response.
     */
    public void createSession(HttpServletResponse resp, String userLogin) throws IOException {
        List<Cookie> cookies = createSession(userLogin);
        for (Cookie c: cookies) {
            resp.addCookie(c);
        }
    }

    /**
     * A null verifier expires any verifier cookie left from an earlier flow instead of setting a
     * new one.
     */
    public void createPKCECodeVerifierCookie(HttpServletResponse resp, String codeVerifier) {
        if (codeVerifier != null) {
            Cookie ic = new Cookie(PKCE_CODE_VERIFIER_COOKIE_NAME, codeVerifier);
            ic.setHttpOnly(true);
            ic.setSecure(ApplicationConfigurator.secureCookies());
            if (ApplicationConfigurator.sameSiteNoneCookies()) {
                ic.setAttribute(SAME_SITE_ATTRIBUTE, NONE_VALUE);
            }
            ic.setPath("/");
            resp.addCookie(ic);
        } else {
            deletePKCECodeVerifierCookie(resp);
        }
    }

    /**
     * An empty value with max-age 0 on the same name and path "/" asks the browser to drop the
     * cookie; the path must match the one used when setting it.
     */
    public void deletePKCECodeVerifierCookie(HttpServletResponse resp) {
        Cookie ic = new Cookie(PKCE_CODE_VERIFIER_COOKIE_NAME, "");
        ic.setPath("/");
        ic.setMaxAge(0);
        ic.setHttpOnly(true);
        resp.addCookie(ic);
    }

    /**
     * Returns empty when the request carries no cookies; if the name appears more than once,
     * findAny may return any of the values.
     */
    public Optional<String> getCodeVerifierFromCookie(HttpServletRequest req) {
        if (req.getCookies() == null) {
            return Optional.empty();
        }
        return Arrays.asList(req.getCookies()).stream().filter(c -> c.getName().equals(PKCE_CODE_VERIFIER_COOKIE_NAME)).map(Cookie::getValue).findAny();
    }

    /**
     * Meant for local mode only, as the assert states. Without an access cookie it returns at
     * once, removing nothing and clearing no cookie. Otherwise it deletes the server-side session
     * by access token, then expires both token cookies.
     */
    public void destroyCurrentSession(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, String> cookies = ServletUtils.parseCookies(req);

        assert !ApplicationConfigurator.isSAASAuth();

        String cookieAT = cookies.get(getAccessCookieName());
        if (cookieAT == null) {
            return;
        }

        sessionsDAO.removeSession(cookieAT);

        Cookie ic = new Cookie(getIdentityCookieName(), "");
        ic.setPath("/");
        ic.setMaxAge(0);
        ic.setHttpOnly(true);
        resp.addCookie(ic);

        Cookie c = new Cookie(getAccessCookieName(), "");
        c.setPath("/");
        c.setMaxAge(0);
        c.setHttpOnly(true);
        resp.addCookie(c);
    }


    /**
     * The token is the 64-character hex SHA-256 of salt + ":" + accessToken. Example: salt "ab"
     * and token "xyz" hash the string "ab:xyz". It is deterministic per session, so setXSRFCookie
     * and checkXSRF agree without storing the token.
     */
    private static String computeXSRFToken(String accessToken, String xsrfTokenSalt) {
        return DigestUtils.sha256Hex(xsrfTokenSalt + ":" + accessToken);
    }

    /**
     * A null header never equals the computed hex string, so a missing header throws the unchecked
     * SecurityException. When the DKU_NO_XSRF environment variable is set, the comparison is
     * skipped.
     */
    private static void checkXSRF(String accessToken, String xsrfTokenSalt, String xsrfHeaderValue) {
        if (System.getenv("DKU_NO_XSRF") != null) {
            return;
        }
        String expectedXSRFToken = computeXSRFToken(accessToken, xsrfTokenSalt);
        if (!expectedXSRFToken.equals(xsrfHeaderValue)) {
            throw new SecurityException("XSRF validation failed, please refresh the page.");
        }
    }

    /**
     * Returns null when UsersDAO has no such login, so a session or key whose user no longer
     * exists counts as not logged in.
     */
    private AuthCtx getAuthCtx(String login, String accessToken) throws IOException {
        UsersDAO.User u = usersDAO.getOrNullUnsafe(login);
        if (u == null) {
            return null;
        }
        AuthCtx liu = GHAuthCtx.forUserFromUI(usersService, login, accessToken);
        return liu;
    }

    /**
     * Null header or unknown key yields null. For API keys the key value itself is passed where an
     * access token is expected.
     */
    private AuthCtx getFromInternalAPIKey(String apiKeyHeader) throws IOException {
        if (apiKeyHeader == null) {
            return null;
        }
        InternalAPIKeysService.APIKey ak = internalApiKeysService.get(apiKeyHeader);
        if (ak == null) {
            return null;
        }
        return getAuthCtx(ak.associatedUser, ak.key);
    }

    /**
     * A missing cookie gives a fresh summary rather than null, so callers test hasAccess. A cache
     * hit skips the remote call. On a miss, the remote result is cached whatever its outcome, and
     * the users list is synced only when access is granted. That sync finishes before getAuthCtx
     * looks the login up in UsersDAO. If the sync fails it is wrapped as IOException, but the
     * summary is already cached, so later requests within 10 minutes skip the sync.
     */
    private SAASInstanceService.UserAccessSummary getSAASAccess(Map<String, String> cookies) throws IOException {

        assert ApplicationConfigurator.isSAASAuth();

        String saasAccessToken = cookies.get(SAAS_ACCESS_TOKEN_COOKIE);
        if (saasAccessToken == null) {
            return new SAASInstanceService.UserAccessSummary();
        }
        SAASInstanceService.UserAccessSummary cached = cachedSAASCredentials.getIfPresent(saasAccessToken);
        if (cached != null) {
            logger.info("SAAS instance, using cached details");
            return cached;
        }

        logger.info("SAAS instance, authenticating remotely");

        SAASInstanceService.UserAccessSummary uia = saasInstanceService.getAccess(saasAccessToken);

        cachedSAASCredentials.put(saasAccessToken, uia);

        if (uia.hasAccess) {
            logger.info("SAAS instance,syncing users list");
            try {
                saasInstanceService.syncUsersList();
            } catch (CodedException e) {
                throw new IOException("Failed to sync SaaS users list", e);
            }
        }

        return uia;
    }

    /**
     * An unknown or absent access token yields null. With IP checks active, a missing audit
     * context or IP throws IOException as a server-side failure. A session without a stored IP, or
     * with a different IP, returns null and is treated as logged out. Sessions created while
     * binding was off carry no IP and are therefore rejected once it is on.
     */
    private UserSession getLocalSession(Map<String, String> cookies, boolean checkSessionIP) throws IOException {
        assert !ApplicationConfigurator.isSAASAuth();
        // Retrieve the session if we are in cookie-based auth
        String cookieAT = cookies.get(getAccessCookieName());
        if (cookieAT == null) {
            logger.trace("No access_token cookie received");
            return null;
        }
        UserSession session = sessionsDAO.getUserLoginWithSession(cookieAT);
        if (session == null) {
            logger.warn("Received access token does not correspond to any valid session");
            return null;
        }
        else if (ipBoundSessions && checkSessionIP) { // Check session IP
            AuditContextBase.AuditContextData acd = AuditContextBase.getContextData();
            if (acd == null) { // this should never happen, as long as we are in an HTTP interaction context
                logger.error("No AuditContextData, cannot validate session IP");
                throw new IOException("Unable to process query");
            }
            String userOriginalIP = acd.originalIP;
            if (userOriginalIP == null) { // same thing as above
                logger.error("No originalIP in AuditContextData, cannot validate session IP");
                throw new IOException("Unable to process query");
            }
            if (session.ip == null) {
                logger.error("Session does not have an IP bound to it, rejecting it");
                return null;
            }
            if (!session.ip.equals(userOriginalIP)) {
                logger.errorV("Session IP mismatch (user:%s, session:%s), rejecting it", userOriginalIP, session.ip);
                return null;
            }
            logger.trace(() -> String.format("IP-bound sessions: OK (clientIP: %s, originalIP: %s, xff: %s)", acd.clientIP, userOriginalIP, acd.xForwardedFor));
        }
        return session;
    }

    /**
     * Identity-token lookup with no IP check; XSRF is left to the caller.
     */
    private UserSession getLocalIdentity(Map<String, String> cookies) throws IOException {
        assert !ApplicationConfigurator.isSAASAuth();
        // Retrieve the session if we are in cookie-based auth
        String cookieIT = cookies.get(getIdentityCookieName());
        if (cookieIT == null) {
            logger.trace("No identity_token cookie received");
            return null;
        }
        UserSession session = sessionsDAO.getUserLoginWithIdentity(cookieIT);
        if (session == null) {
            logger.warn("Received identity token does not correspond to any valid session");
        }
        return session;
    }

    /**
     * Tries the mode's cookie credential first and falls back to the API key only when that yields
     * no session or no access. XSRF is checked only on the cookie path, so API-key requests are
     * never XSRF-checked. A failed XSRF check throws rather than falling through to the API key.
     */
    public AuthCtx getUserInternal(Map<String, String> cookies, String apiKeyHeader, String xsrfTokenHeader, boolean checkXSRF, boolean checkSessionIP) throws IOException {
        if (ApplicationConfigurator.isSAASAuth()) {
            SAASInstanceService.UserAccessSummary saasAccess = getSAASAccess(cookies);
            if (saasAccess != null && saasAccess.hasAccess) {
                if (checkXSRF) {
                    checkXSRF(saasAccess.accessToken, saasAccess.xsrfTokenSalt, xsrfTokenHeader);
                }
                return getAuthCtx(saasAccess.login, saasAccess.accessToken);
            }
        } else {
            UserSession session = getLocalSession(cookies, checkSessionIP);
            if (session != null) {
                if (checkXSRF) {
                    checkXSRF(session.accessToken, session.xsrfTokenSalt, xsrfTokenHeader);
                }
                return getAuthCtx(session.user, session.accessToken);
            }
        }
        return getFromInternalAPIKey(apiKeyHeader);
    }

    /**
     * In SaaS mode no identity token exists, so this always returns null there.
     */
    public AuthCtx getUserFromIdentityInternal(Map<String, String> cookies, String xsrfTokenHeader, boolean checkXSRF) throws IOException, UnauthorizedException {
        if (ApplicationConfigurator.isSAASAuth()) {
            return null;
        } else {
            UserSession session = getLocalIdentity(cookies);
            if (session != null) {
                if (checkXSRF) {
                    checkXSRF(session.accessToken, session.xsrfTokenSalt, xsrfTokenHeader);
                }
                return getAuthCtx(session.user, session.accessToken);
            }
        }

        return null;
    }

    /**
     * Reads the API key from the X-DKU-APIKey header and enforces both the XSRF and the IP checks.
     */
    public AuthCtx getUser(HttpServletRequest req) throws IOException {
        Map<String, String> cookies = ServletUtils.parseCookies(req);
        String apiKeyHeader = req.getHeader("X-DKU-APIKey");
        String xsrfTokenHeader = req.getHeader(XSRF_TOKEN_HEADER);
        return getUserInternal(cookies, apiKeyHeader, xsrfTokenHeader, true, true);
    }

    /**
     * Skips XSRF by passing a null header with checking off; the session IP is still checked.
     */
    public AuthCtx getUserNoXSRF(HttpServletRequest req) throws IOException {
        Map<String, String> cookies = ServletUtils.parseCookies(req);
        String apiKeyHeader = req.getHeader("X-DKU-APIKey");
        return getUserInternal(cookies, apiKeyHeader, null, false, true);
    }

    /**
     * The strategy property defaults to SUBPROTOCOL; a value matching no enum constant makes
     * valueOf throw IllegalArgumentException. No API key is accepted here. With SUBPROTOCOL and no
     * "xsrf-" protocol offered, the token stays null and checkXSRF throws.
     */
    public AuthCtx getMandatoryUser(UpgradeRequest req) throws IOException {
        Map<String, String> cookies = ServletUtils.parseCookies(req);
        boolean checkXSRF = true;
        String xsrfToken = null;
        switch(WebSocketXsrfStrategy.valueOf(ApplicationConfigurator.getProperty("dku.security.websocket.xsrfStrategy", WebSocketXsrfStrategy.SUBPROTOCOL.name()))) {
            case NONE:
                checkXSRF = false;
                break;
            case SUBPROTOCOL:
                // The XSRF token is passed as a "xsrf-<token>" websocket subprotocol
                if (req.getSubProtocols() != null) {
                    for (String protocol: req.getSubProtocols()) {
                        if (protocol != null && protocol.startsWith("xsrf-")) {
                            // The 5 skips the "xsrf-" prefix: the subprotocol "xsrf-abc" yields
                            // "abc". Only the first match is used.
                            xsrfToken = protocol.substring(5);
                            break;
                        }
                    }
                }
        }
        AuthCtx u = getUserInternal(cookies, null, xsrfToken, checkXSRF, true);
        if (u == null) {
            throw new NotLoggedInException("Not logged-in");
        }
        return u;
    }

    /**
     * Same as getUser but throws NotLoggedInException instead of returning null.
     */
    public AuthCtx getMandatoryUser(HttpServletRequest req) throws IOException {
        AuthCtx u = getUser(req);
        if (u == null) {
            throw new NotLoggedInException("Not logged-in");
        }
        return u;
    }

    public AuthCtx getMandatoryUserNoXSRF(HttpServletRequest req) throws IOException {
        AuthCtx u = getUserNoXSRF(req);
        if (u == null) {
            throw new NotLoggedInException("Not logged-in");
        }
        return u;
    }

    /**
     * Public entry point for SaaS access from a request; shares the token cache with
     * authentication.
     */
    public SAASInstanceService.UserAccessSummary getSAASAccess(HttpServletRequest req) throws IOException {
        return getSAASAccess(ServletUtils.parseCookies(req));
    }


    /**
     * Expects an authenticated caller, as the asserts state; the session lookup applies the IP
     * check. The cookie is not HttpOnly, and its value is the same hash checkXSRF expects in the
     * header.
     */
    public void setXSRFCookie(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, String> cookies = ServletUtils.parseCookies(req);

        String xsrfValue;

        if (ApplicationConfigurator.isSAASAuth()) {
            SAASInstanceService.UserAccessSummary saasAccess = getSAASAccess(cookies);
            assert saasAccess != null;
            xsrfValue = computeXSRFToken(saasAccess.accessToken, saasAccess.xsrfTokenSalt);
        } else {
            UserSession session = getLocalSession(cookies, true);
            assert session != null;
            xsrfValue = computeXSRFToken(session.accessToken, session.xsrfTokenSalt);
        }

        Cookie c2 = new Cookie(getXSRFCookieName(), xsrfValue);
        c2.setPath("/");
        c2.setSecure(ApplicationConfigurator.secureCookies());
        if (ApplicationConfigurator.sameSiteNoneCookies()) {
           c2.setAttribute(SAME_SITE_ATTRIBUTE, NONE_VALUE);
        }
        resp.addCookie(c2);
    }

    public void failIfNotAdmin(HttpServletRequest req) throws IOException, DKUSecurityException {
        failIfNotAdmin(getMandatoryUser(req));
    }

    /**
     * Casts the context to GHAuthCtx and throws UnauthorizedException with code "not-admin" unless
     * its permissions report admin.
     */
    public void failIfNotAdmin(AuthCtx u) throws IOException, DKUSecurityException {
        if (!((GHAuthCtx)u).getPermissions().isAdmin()){
            throw new UnauthorizedException("You are not admin of this Daltetra Govern instance", "not-admin");
        }
    }

    /**
     * Same admin check, but resolves the user without XSRF validation.
     */
    public void failIfNotAdminNoXSRF(HttpServletRequest req) throws IOException, DKUSecurityException {
        if (!((GHAuthCtx)getMandatoryUserNoXSRF(req)).getPermissions().isAdmin()){
            throw new UnauthorizedException("You are not admin of this Daltetra Govern instance", "not-admin");
        }
    }

    /**
     * Static logger shared by all instances under the "dip.auth" category.
     */
    private static DKULogger logger = DKULogger.getLogger("dip.auth");
}
