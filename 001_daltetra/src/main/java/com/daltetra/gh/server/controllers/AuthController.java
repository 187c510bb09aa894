/*
 * Handles interactive logins for the web UI (password, no-login mode, SAML, OpenID Connect and
 * SPNEGO) and logout. Each login path turns its credentials or the identity provider's answer into
 * a DkuUser, reports success or failure to DkuLoginEventService and, on success, opens a session
 * through UIAuthService.createSession. The three SSO paths share linkToDSSUser, which remaps the
 * provider's login and then matches or provisions the user. Password failures are padded by
 * sleepConstantTime, so a failed attempt takes at least a configured time counted from the start
 * of the request. Password login and logout are refused on SAAS-authenticated instances.
 */
package com.daltetra.gh.server.controllers;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.DkuLoginEventService;
import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dip.security.auth.UserAuthenticationException;
import com.daltetra.dip.security.auth.UserAuthenticationService;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserNotFoundException;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.sso.OpenIDErrorCode;
import com.daltetra.dip.security.sso.SSORedirectURL;
import com.daltetra.dip.security.sso.SpnegoHelper;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.security.auth.GHUserAuthenticationService;
import com.daltetra.gh.security.auth.UIAuthService;
import com.daltetra.gh.security.sso.GHSSOService;
import com.daltetra.gh.server.services.PubSubService;
import com.lastpass.saml.AttributeSet;
import com.lastpass.saml.SAMLException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Optional;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import net.sourceforge.spnego.SpnegoHttpServletResponse;
import net.sourceforge.spnego.SpnegoPrincipal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class AuthController extends DIPInternalControllerBase {

    private static final DKULogger logger = DKULogger.getLogger("dku.auth");
    /**
     * Property name read through DKUApp.getProperty for the login-length limit;
     * DEFAULT_MAX_LOGIN_SIZE applies when it is not set.
     */
    private static final String DKU_MAX_LOGIN_SIZE = "dku.max.login.size";
    private static final int DEFAULT_MAX_LOGIN_SIZE = 241;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private PubSubService pubSubService;

    @Autowired
    private GHSSOService ssoAssistants;

    @Autowired
    private GHUserAuthenticationService userAuthenticationService;

    @Autowired
    private DkuLoginEventService loginEventService;

    /**
     * Password login. A bad login or password gives 401 with a fixed body, a disabled account
     * gives 401 "User is disabled", and any other error, including the SAAS check, gives 500. Each
     * of these three failure paths pauses through sleepConstantTime and records a login error.
     */
    @AuditInline
    @RequestMapping(value={"/api/login"}, method={RequestMethod.POST})
    public void login(HttpServletRequest req, HttpServletResponse resp, @RequestParam("login") String inputLogin, @RequestParam("password") String password) {
        // Taken before any check so sleepConstantTime measures the whole request.
        long loginStart = System.currentTimeMillis();
        try {
            assertNotSaasInstance();

            int maxLoginSize = DKUApp.getProperty(DKU_MAX_LOGIN_SIZE, DEFAULT_MAX_LOGIN_SIZE);
            // Over-long input is rejected before authentication is attempted. For example, a
            // 300-character login against the default limit of 241 gets 401; this path returns at
            // once, with no sleepConstantTime call and no login-error event.
            if (inputLogin != null && inputLogin.length() > maxLoginSize) {
                logger.warnV(
                    "Rejecting too long login input (%s characters > limit %s). Login size can be increased using the "
                    + "dip property '%s'",
                    inputLogin.length(),
                    maxLoginSize,
                    DKU_MAX_LOGIN_SIZE
                );
                resp.setStatus(HttpStatus.UNAUTHORIZED.value());
                resp.getWriter().write("Authentication failed.");
                return;
            }

            logger.infoV("Start authentication of login '%s' with Login/Password method", inputLogin);
            try {
                DkuUser dkuUser = userAuthenticationService.authenticateWithPassword(inputLogin, password);
                logger.infoV("Authentication success for login '%s'", dkuUser.getLogin());

                loginEventService.onPasswordBasedLoginSuccess(req, dkuUser);
                // The session is keyed to dkuUser.getLogin() as returned by the authentication
                // service, not to the raw input, and is created after the success event is
                // recorded.
                authService.createSession(resp, dkuUser.getLogin());
            } catch (UserAuthenticationException | UnauthorizedException e) {
                logger.infoV("Authentication failed for login '%s': %s", inputLogin, e.getMessage());
                sleepConstantTime(loginStart);
                loginEventService.onLoginError(inputLogin);
                resp.setStatus(HttpStatus.UNAUTHORIZED.value());
                resp.getWriter().write("Authentication failed.");
            } catch (UserAuthenticationService.UserDisabledException e) {
                logger.infoV("Authentication failed for login '%s': %s", inputLogin, e.getMessage());
                sleepConstantTime(loginStart);
                loginEventService.onLoginError(inputLogin);
                resp.setStatus(HttpStatus.UNAUTHORIZED.value());
                resp.getWriter().write("User is disabled");
            }
        } catch (Exception e) {
            logger.errorV(e, "Error while trying to log user '%s'", inputLogin);
            sleepConstantTime(loginStart);
            loginEventService.onLoginError(inputLogin);
            resp.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        }
    }

    /**
     * Logs in without credentials, using noLoginMode and noLoginImpersonate from the general
     * settings. There is no catch here, so any failure propagates and no login error is recorded.
     */
    @AuditNotNeeded
    @RequestMapping(value={"/api/no-login-login"}, method={RequestMethod.POST})
    public void noLoginLogin(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        logger.infoV("Start No login login");

        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();

        DkuUser dkuUser = userAuthenticationService.authenticateWithNoLoginAuthMethod(gs.noLoginMode,
                gs.noLoginImpersonate);

        loginEventService.onNoLoginLoginSuccess(dkuUser);

        authService.createSession(resp, dkuUser.getLogin());
        logger.infoV("Authentication success to user '%s'", dkuUser.getLogin());
    }

    @RequestMapping(value={"/api/get-saml-redirect-url"}, method={RequestMethod.POST})
    public void getSAMLRedirectURL(HttpServletRequest req, HttpServletResponse resp) throws SAMLException, IOException {
        // Writes, as JSON, the redirect URL that the SAML assistant builds to start a SAML login.
        writeJSON(resp, ssoAssistants.saml().getRedirectURL());
    }

    /**
     * The browser posts the SAMLResponse form field here. Success redirects 302 to "/", an
     * unmatched user gets 401, and any exception redirects to /sso-error with a desensitized
     * message and emits a login-failure audit event of type saml.
     */
    @RequestMapping(value={"/api/saml-callback"}, method={RequestMethod.POST})
    public void samlLogin(HttpServletRequest req, HttpServletResponse resp) {
        logger.infoV("Start SSO SAML callback");
        try {
            final String authResponse = req.getParameter("SAMLResponse");
            final AttributeSet aset = ssoAssistants.saml().validateResponse(authResponse);
            logger.info("SAML response validated, Attribute Set:\n" + JSON.pretty(aset));
            final UserIdentity userIdentity = ssoAssistants.saml().getUserIdentity(aset);
            logger.info("Extracted user identity from SSO before remapping: " + userIdentity);
            // linkToDSSUser rewrites userIdentity.login in place, so the failure log and
            // login-error event below use the remapped login.
            final DkuUser dkuUser = linkToDSSUser(userIdentity);

            if (dkuUser != null) {
                logger.infoV("Authentication success for login '%s'", dkuUser.getLogin());
                loginEventService.onSSOLoginSuccess(dkuUser);
                authService.createSession(resp, dkuUser.getLogin());
                resp.setStatus(302);
                resp.setHeader("Location", "/");
            } else {
                logger.infoV("Authentication failed for login '%s'", userIdentity.login);
                loginEventService.onLoginError(userIdentity.login);
                resp.setStatus(HttpStatus.UNAUTHORIZED.value());
            }
        } catch (Exception e) {
            logger.error("SAML login failed", e);
            resp.setStatus(302);
            resp.setHeader(
                "Location",
                "/sso-error?error=SAML%20Login%20failed&errorDescription="
                    + UserAuthenticationService.getDesensitizedMessageForUserAuthenticationException(e)
            );
            // Emitted only on the exception path; a null user gets 401 without this audit event.
            auditTrailService.generic("login-failure").with("type", "saml").emit();
        }
    }

    /**
     * Starts an OpenID login. The code verifier of the PKCE pair is stored in a cookie for
     * openidCallback, and only the redirect URL is written to the response.
     */
    @RequestMapping(value={"/api/get-openid-redirect-url"}, method={RequestMethod.GET})
    public void getOpenIDRedirectURL(HttpServletRequest req, HttpServletResponse resp, @RequestParam String dssUrl)
            throws IOException, URISyntaxException {
        try {
            // A null dssUrl becomes a 400 response before the SSO assistant is called.
            Assert.notNull(dssUrl);
        } catch (IllegalArgumentException e) {
            logger.warn("Missing parameter", e);
            resp.setStatus(HttpStatus.BAD_REQUEST.value());
            return;
        }

        Pair<SSORedirectURL, String> redirectURLAndCodeVerifier = ssoAssistants.openid().getRedirectURL(dssUrl);
        authService.createPKCECodeVerifierCookie(resp, redirectURLAndCodeVerifier.second);
        writeJSON(resp, redirectURLAndCodeVerifier.first);
    }

    /**
     * The front end calls this with the authorization code, and success answers 201 rather than a
     * redirect. Errors during the code exchange propagate unchanged. Errors while linking set 401,
     * record a login error and are rethrown in desensitized form.
     */
    @RequestMapping(value={"/api/openid-callback"}, method={RequestMethod.POST})
    public void openidCallback(
            HttpServletRequest req, HttpServletResponse resp, @RequestParam String code, @RequestParam String state,
            @RequestParam String dssUrl
    ) throws Exception {
        logger.infoV("Start SSO OpenID callback");
        final UserIdentity userIdentity;
        // With PKCE enabled, the verifier cookie set by getOpenIDRedirectURL is required. The
        // cookie is deleted before the exchange, so a failed exchange still clears it.
        if (ssoAssistants.openid().isPKCEEnabled()) {
            Optional<String> codeVerifier = authService.getCodeVerifierFromCookie(req);
            if (!codeVerifier.isPresent()) {
                throw new CodedException(
                        OpenIDErrorCode.ERR_OPENID_PKCE_CODE_VERIFIER_MISSING,
                        "Couldn't exchange the authorization code, the PKCE code verifier is missing. Please contact your administrator."
                );
            }
            authService.deletePKCECodeVerifierCookie(resp);
            userIdentity = ssoAssistants.openid().getUserIdentity(code, state, dssUrl, codeVerifier.get());
        } else {
            userIdentity = ssoAssistants.openid().getUserIdentity(code, state, dssUrl, null);
        }
        logger.info("Extracted user identity from SSO before remapping: " + userIdentity);
        try {
            final DkuUser dkuUser = linkToDSSUser(userIdentity);

            if (dkuUser != null) {
                logger.infoV("Authentication success for login '%s'", dkuUser.getLogin());
                loginEventService.onSSOLoginSuccess(dkuUser);
                authService.createSession(resp, dkuUser.getLogin());
                resp.setStatus(HttpStatus.CREATED.value());
            } else {
                logger.warnV("Authentication failed for login '%s'", userIdentity.login);
                loginEventService.onLoginError(userIdentity.login);
                resp.setStatus(HttpStatus.UNAUTHORIZED.value());
            }
        } catch (Exception e) {
            logger.warnV(e, "OpenID authentication failed for login '%s'", userIdentity.login);
            loginEventService.onLoginError(userIdentity.login);
            resp.setStatus(HttpStatus.UNAUTHORIZED.value());
            throw UserAuthenticationService.getDesensitizedExceptionForUserAuthenticationException(e);
        }
    }

    /**
     * May be hit several times for one login, because the helper drives the Negotiate exchange
     * through the wrapped response. A bad request gives 400 with the message, a pending
     * negotiation returns and leaves the response as the helper set it, and an authentication
     * failure gives 500.
     */
    @RequestMapping("/api/spnego-login")
    public void spnegoLogin(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        SpnegoHttpServletResponse spnegoResponse = new SpnegoHttpServletResponse(resp);

        logger.infoV("Start SPNEGO");
        SpnegoPrincipal principal;
        try {
            principal = this.ssoAssistants.spnego().authenticate(req, spnegoResponse);
        } catch (SpnegoHelper.SPNEGOAuthenticationBadRequest e) {
            logger.info("Bad request: " + e.getMessage());
            resp.setStatus(400);
            resp.getWriter().write(e.getMessage());
            return;
        } catch (SpnegoHelper.SPNEGONegotiationPending e) {
            logger.info("SPNEGO auth loop not yet done");
            return;
        } catch (SpnegoHelper.SPNEGOAuthenticationFailure e) {
            logger.error("SPNEGO authentication failed.", e);
            resp.setStatus(500);
            return;
        }

        // The principal name becomes the login under the LOCAL_NO_AUTH source type; the realm is
        // only logged.
        UserIdentity userIdentity = new UserIdentity(UserSourceType.LOCAL_NO_AUTH, principal.getName());

        logger.info("Got SPNEGO login with realm=" + principal.getRealm() + " and inputLogin=" + userIdentity.login);
        try {
            final DkuUser dkuUser = linkToDSSUser(userIdentity);

            if (dkuUser != null) {
                logger.infoV("Authentication success for login '%s'", dkuUser.getLogin());
                loginEventService.onSSOLoginSuccess(dkuUser);
                authService.createSession(resp, dkuUser.getLogin());
                resp.setStatus(302);
                resp.setHeader("Location", "/");
            } else {
                logger.infoV("Authentication failed for login '%s'", userIdentity.login);
                loginEventService.onLoginError(userIdentity.login);
                resp.setStatus(HttpStatus.UNAUTHORIZED.value());
            }
        } catch (Exception e) {
            loginEventService.onLoginError(userIdentity.login);
            logger.error("SPNEGO authentication failed.", e);
            resp.setStatus(500);
        }
    }

    /**
     * The caller is read before destroyCurrentSession so that the logout event can name the user
     * whose session ends. The session is destroyed even when no user is found, and in that case no
     * event is recorded.
     */
    @AuditedCall({"msgType", "logout"})
    @RequestMapping(value={"/api/logout"}, method={RequestMethod.POST})
    public void logout(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // An IllegalArgumentException from this check propagates here, whereas in login the outer
        // catch turns it into 500.
        assertNotSaasInstance();

        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getUser(req);
        }

        authService.destroyCurrentSession(req, resp);
        if (user!=null) {
            loginEventService.onLogout(user);
        }
    }

    /**
     * Link user authentication of external identity provider to a DSS user account
     * If the user does not exist yet in DSS, it is provisioned (provided the user source can be trusted accordingly)
     *
     * @param userIdentity the identity of the user as returned by external identity provider
     * @return a matching DSS user account
     */
    protected DkuUser linkToDSSUser(UserIdentity userIdentity) throws ServerAuthenticationFailure,
        UserNotFoundException, UserAuthenticationService.UserDisabledException, UnauthorizedException {

        // 1- Apply remapping rules to the raw login given by the SSO as it used as DSS user identifier
        userIdentity.login = this.ssoAssistants.userMapper().remapProvidedLogin(userIdentity.login);

        // 2- Try matching with an existing user or provision it if possible
        logger.infoV("Finding a matching DSS user for login '%s' or provision it if possible", userIdentity.login);
        // The existing user is looked up under the case-sensitivity rule and passed in for
        // syncing. A license quota failure during provisioning becomes UnauthorizedException with
        // code license-limit-quota, which each SSO caller handles in its generic exception path.
        try {
            return userAuthenticationService.syncOrProvisionFromTrustedSourceAtLoginTime(userIdentity,
                    userAuthenticationService.getUserWithCaseSensitivenessRule(userIdentity.login));
        } catch (LimitsStatusComputer.LicenseLimitException e) {
            logger.warnV(e,
                "Could not provision %s user '%s' due to quota limit: %s",
                    userIdentity.sourceType,
                    userIdentity.login,
                    e.getMessage()
            );
            throw new UnauthorizedException(
                    String.format("Could not provision %s user '%s' due to quota limit", userIdentity.sourceType, userIdentity.login),
                    "license-limit-quota",
                    e
            );
        }

    }

    /**
     * Reads the SAAS flag inside a read transaction and throws IllegalArgumentException on
     * SAAS-authenticated instances.
     */
    private void assertNotSaasInstance() {
        try (Transaction t = transactionService.beginRead()) {
            if (ApplicationConfigurator.isSAASAuth()) {
                throw new IllegalArgumentException("Cannot login/logout on a SAAS instance");
            }
        }

    }

    /**
     * Pads a failed login up to the dku.security.login.authFailureTargetTime parameter, which
     * defaults to 2000 ms. For example, 350 ms already spent sleeps 1650 ms, while 2500 ms spent
     * sleeps nothing, and a negative elapsed time also skips the sleep. An interruption is
     * rethrown as RuntimeException, which inside login reaches the outer catch.
     */
    private void sleepConstantTime(long loginStart) {
        long authFailureTargetTime =
            ApplicationConfigurator.getParams().getLongParam("dku.security.login.authFailureTargetTime", 2000);
        long timeAlreadySpent = System.currentTimeMillis() - loginStart;
        if (timeAlreadySpent >= 0 && timeAlreadySpent < authFailureTargetTime) {
            try {
                Thread.sleep(authFailureTargetTime - timeAlreadySpent);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

}
