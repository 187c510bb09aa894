/*
 * Serves three public API routes that report who the caller is. Each route resolves an AuthCtx in
 * its own way, turns it into an AuthCtxInfo, records a security-get-auth-info audit event and
 * writes the info as JSON. /publicapi/auth/info authenticates by ticket or key, /info-from-browser
 * by the UI session of the request itself, and /info-from-browser-headers by cookies copied into
 * the JSON body of a POST. Authentication runs inside a read transaction that is closed before
 * infoFromAuthCtx_NT is called, since that method opens its own read transaction when it loads
 * secrets. Any exception produces a failure audit event and is rethrown.
 */
package com.daltetra.gh.server.api.auth;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtx.AuthSource;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.security.PermissionsService;
import com.daltetra.gh.security.auth.MetaAuthService;
import com.daltetra.gh.security.auth.UIAuthService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class PublicAPIAuthCtxController extends PublicAPIControllerBase {

    @Autowired private MetaAuthService authService;
    @Autowired private UIAuthService uiAuthService;
    @Autowired private TicketAuthService ticketAuthService;
    @Autowired private APITicketService apiTicketService;
    @Autowired private UsersDAO usersDAO;
    @Autowired private TransactionService transactionService;
    @Autowired private PasswordEncryptionService symmetricCryptoService;
    @Autowired private PublicAPIKeysService publicAPIKeysService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private PermissionsService permissionsService;

    /**
     * Response body shape. Fields that are not filled stay null: groups for sources other than
     * USER_FROM_UI and PERSONAL_API_KEY, userForImpersonation for source NONE, and secrets when
     * they were not requested or no associated user is known.
     */
    static class AuthCtxInfo {
        AuthSource authSource;
        List<String> via;
        String authIdentifier;
        Collection<String> groups;
        String userProfile;
        String associatedDSSUser;
        String userForImpersonation;
        List<SimpleKeyValue> secrets;
    }

    /**
     * Resolves the caller from a ticket or key on the request; an absent withSecrets parameter
     * reads as false. The auth context is set on AuditContextBase only after the info is built, so
     * the success event carries the caller, while a failure before that point is audited without
     * it.
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/auth/info", method = RequestMethod.GET)
    public void getAuthInfo(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required=false) boolean withSecrets) throws Exception {
        try {
            final AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = this.authService.getTicketOrKey(req);
            }
            AuthCtxInfo info = infoFromAuthCtx_NT(authCtx, withSecrets);
            AuditContextBase.setAuthContext(authCtx);
            auditTrailService.generic("security-get-auth-info").emit();
            writeJSON(resp, info);
        } catch (Exception e) {
            auditTrailService.failure("security-get-auth-info", e).emit();
            throw e;
        }
    }


    /**
     * This route allows the caller to get information about its user/personal API key
     *  - authentication is then made with UI's authentication.
     * @param withSecrets whether secrets are requested
     * @param callOrigin origin of the call, recorded in the audit trail
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/auth/info-from-browser", method = RequestMethod.GET)
    public void getAuthInfoFromBrowser(
        HttpServletRequest req, HttpServletResponse resp,
        @RequestParam(required=false) boolean withSecrets,
        @RequestParam(required=false) String callOrigin
    ) throws Exception {
        try {
            final AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = this.uiAuthService.getMandatoryUserNoXSRF(req);
            }
            AuthCtxInfo info = infoFromAuthCtx_NT(authCtx, withSecrets);
            AuditContextBase.setAuthContext(authCtx);
            auditTrailService.generic("security-get-auth-info")
                .with("callOrigin", callOrigin)
                .emit();
            writeJSON(resp, info);
        } catch (Exception e) {
            auditTrailService.failure("security-get-auth-info", e).emit();
            throw e;
        }
    }

    /**
     * Resolves the caller from the browser headers passed in the request body.
     *
     * Secrets are not sent when only an identity token is available.
     * @param withSecrets whether secrets are requested
     * @param callOrigin origin of the call, recorded in the audit trail
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/auth/info-from-browser-headers", method = RequestMethod.POST)
    public void getAuthInfoFromBrowserHeaders(
        HttpServletRequest req, HttpServletResponse resp,
        @RequestParam(required=false) boolean withSecrets,
        @RequestParam(required=false) String callOrigin
    ) throws Exception {
        try {
            // Cookies come from the header map sent in the body, not from this request's own
            // Cookie header.
            Map<String, String> parsedCookies = getParsedCookiesFromHeadersBody(req);
            AuthCtx authCtx;
            // Access cookies are tried first. When they resolve no user, NotAuthenticatedException
            // switches to the identity cookies. If those also fail, the exception reaches the
            // outer catch and is audited as a failure.
            try {
                authCtx = getAuthCtxFromAccessCookies(parsedCookies);
            } catch (NotAuthenticatedException e) {
                authCtx = getAuthCtxFromIdentityCookies(parsedCookies);
                if(withSecrets) {
                    logger.warn("Tried to get info-from-browser-headers with secrets, but only have an identity token, not sending secrets");
                }
                // Forced off even when secrets were not requested, so an identity-only context
                // never gets secrets; the warning is logged only when they were asked for.
                withSecrets = false;

            }
            AuthCtxInfo info = infoFromAuthCtx_NT(authCtx, withSecrets);
            AuditContextBase.setAuthContext(authCtx);
            auditTrailService.generic("security-get-auth-info")
                .with("callOrigin", callOrigin)
                .emit();
            writeJSON(resp, info);
        } catch (Exception e) {
            auditTrailService.failure("security-get-auth-info", e).emit();
            throw e;
        }
    }

    /**
     * Reads the JSON body as a map of header name to value and looks up the cookie header whatever
     * its case. Returns an empty map when the body has no such key.
     */
    private Map<String, String> getParsedCookiesFromHeadersBody(HttpServletRequest req) throws IOException {
        JsonObject obj = getRequestBodyAs(req, JsonObject.class);
        // Keys are copied into a set first so obj is not modified while its entrySet is being
        // iterated.
        Set<String> keys = new HashSet<>();
        for(Map.Entry<String, JsonElement> e : obj.entrySet()) {
            keys.add(e.getKey());
        }
        // Adds a lower-cased alias for each key and keeps the original, e.g. {"Cookie": "..."}
        // ends up with both "Cookie" and "cookie" holding the same element.
        for(String key : keys) {
            obj.add(key.toLowerCase(Locale.ENGLISH), obj.get(key));
        }
        JsonElement setCookieElt = obj.get("cookie");
        Map<String, String> parsedCookies = new HashMap<>();
        if(setCookieElt != null) {
            parsedCookies = ServletUtils.parseCookies(setCookieElt.getAsString());
        }
        return parsedCookies;
    }

    /**
     * A null from getUserInternal becomes NotAuthenticatedException, which
     * getAuthInfoFromBrowserHeaders uses as the signal to fall back to identity cookies.
     */
    private AuthCtx getAuthCtxFromAccessCookies(Map<String, String> parsedCookies) throws IOException, NotAuthenticatedException, UnauthorizedException {
        AuthCtx authCtx;
        try (Transaction t  = transactionService.beginRead()){
            authCtx = uiAuthService.getUserInternal(parsedCookies, null, null, false, false);
        }
        if (authCtx == null) throw new NotAuthenticatedException("Not authenticated", "get-auth-info-no-auth");
        return authCtx;
    }

    /**
     * Same contract as the access variant, but uses the identity cookies; a null result here ends
     * the request with NotAuthenticatedException.
     */
    private AuthCtx getAuthCtxFromIdentityCookies(Map<String, String> parsedCookies) throws IOException, NotAuthenticatedException, UnauthorizedException {
        AuthCtx authCtx;
        try (Transaction t  = transactionService.beginRead()){
            authCtx = uiAuthService.getUserFromIdentityInternal(parsedCookies, null, false);
        }
        if (authCtx == null) throw new NotAuthenticatedException("Not authenticated", "get-auth-info-no-auth");
        return authCtx;
    }

    /**
     * Copies the caller description out of authCtx. It opens a read transaction of its own only
     * when secrets are loaded.
     */
    private AuthCtxInfo infoFromAuthCtx_NT(AuthCtx authCtx,  boolean withSecrets) throws IOException, DKUSecurityException {
        final AuthCtxInfo info = new AuthCtxInfo();
        info.authSource = authCtx.getAuthSource();
        info.via = authCtx.getVia();
        info.authIdentifier = authCtx.getIdentifier();

        // Group membership is exposed only for the user-from-UI and personal-API-key sources.
        if (info.authSource == AuthSource.USER_FROM_UI || info.authSource == AuthSource.PERSONAL_API_KEY) {
            info.groups = authCtx.getGroups();
        }

        info.userProfile = authCtx.getUserProfile();
        info.associatedDSSUser = authCtx.getAssociatedDSSUser();
        // The impersonation user is not read from a context whose source is NONE.
        if (authCtx.getAuthSource() != AuthSource.NONE) {
            info.userForImpersonation = authCtx.getDSSUserForImpersonation();
        }
        // Secrets are those of the associated user, so they are filled only when one is known.
        if (withSecrets && info.associatedDSSUser != null) {
            try (Transaction t = transactionService.beginRead()) {
                info.secrets = new ArrayList<>();
                // Each stored secret is returned as a name/value pair, with its value passed
                // through decryptIfEncrypted.
                for (Map.Entry<String, String> e : usersDAO.getMandatory(info.associatedDSSUser).getSecrets().entrySet()) {
                    info.secrets.add(new SimpleKeyValue(e.getKey(), symmetricCryptoService.decryptIfEncrypted(e.getValue())));
                }
            }
        }
        return info;
    }


    private static DKULogger logger = DKULogger.getLogger("dku.publicapi.auth");

}
