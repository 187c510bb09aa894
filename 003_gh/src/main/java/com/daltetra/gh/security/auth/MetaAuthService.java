/*
 * Resolves the authentication context of an incoming request. Sources are tried in order of
 * precedence: an API ticket header, then an authorization header holding a public API key, and,
 * for some entry points, the UI session. Every entry point passes the result through
 * applyProxyUser, which lets an admin caller act as the user named in a proxy header. Methods
 * returning AuthCtxUsage wrap the context so callers can close it, and for ticket auth this also
 * closes the ticket usage. The _NT variants wrap the same lookup in a read transaction of their
 * own.
 */
package com.daltetra.gh.security.auth;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.APIAuthUtils;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.security.model.PublicAPIKey;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SharedSecretUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.security.AuthCtxCreationService;
import com.daltetra.gh.security.GHAuthCtx;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Security service for checking requests and populating the right authentication
 * context depending on the authorization headers found in the incoming request.
 *
 */
@Service
public class MetaAuthService {

    @Autowired private PublicAPIKeyAuthService publicApi;
    @Autowired private UIAuthService ui;
    @Autowired private TicketAuthService ticket;

    @Autowired private TransactionService transactionService;

    @Autowired
    private AuthCtxCreationService authCtxCreationService;

    /**
     * Runs getTicketOrKeyAndContext inside a read transaction that ends before returning; the
     * caller still has to close the returned usage.
     */
    public AuthCtxUsage getTicketOrKeyAndContext_NT(HttpServletRequest req) throws DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            return getTicketOrKeyAndContext(req);
        }
    }

    /**
     * Accepts only API credentials, and a ticket header wins over an authorization header. A
     * request with neither fails with the no-authentication code rather than falling back to the
     * UI session. The resulting context, proxied or not, also becomes the audit context.
     */
    public AuthCtxUsage getTicketOrKeyAndContext(HttpServletRequest req) throws DKUSecurityException {
        try {
            if(req.getHeader("x-dku-apiticket") != null) {
                // The ticket usage obtained here is closed through the returned ProxyTicketUsage,
                // so the caller must close the result.
                APITicketService.TicketUsage tu = ticket.getAndUseMandTicket(req);
                AuthCtx authCtx = applyProxyUser(req, tu.getAuthCtx());
                AuditContextBase.setAuthContext(authCtx);
                return new ProxyTicketUsage(tu, authCtx);
            } else {
                if (req.getHeader("authorization") == null) {
                    throw new NotAuthenticatedException("Authentication not provided", "no-authentication");
                } else {
                    PublicAPIKey key = publicApi.getKey(req);
                    AuthCtx authCtx = GHAuthCtx.forAPIKey(key);
                    authCtx = applyProxyUser(req, authCtx);
                    AuditContextBase.setAuthContext(authCtx);
                    return new SimpleDSSAuthCtxUsage(authCtx);
                }
            }
        }catch(IOException e) {
            // Credential read errors are logged and rethrown as a generic security exception, so
            // callers of every lookup handle only DKUSecurityException.
            logger.error("Failed to read authentication info ", e);
            throw new DKUSecurityException("Failed to read authentication info");
        }
    }
    
    public AuthCtx getTicketOrKey_NT(HttpServletRequest req) throws DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            return getTicketOrKey(req);
        }
    }

    /**
     * Same precedence as getTicketOrKeyAndContext, but it returns the bare context. The ticket is
     * read through getMandTicketAuthCtx, so there is no usage object to close.
     */
    public AuthCtx getTicketOrKey(HttpServletRequest req) throws DKUSecurityException {
        try {
            AuthCtx authCtx;
            if(req.getHeader("x-dku-apiticket") != null) {
                authCtx = ticket.getMandTicketAuthCtx(req);
            } else {
                if (req.getHeader("authorization") == null) {
                    throw new NotAuthenticatedException("Authentication not provided", "no-authentication");
                } else {
                    PublicAPIKey key = publicApi.getKey(req);
                    authCtx = GHAuthCtx.forAPIKey(key);
                }
            }

            // Proxy substitution runs once for both branches and before the audit context is set,
            // so the audit context is the proxied one, with the original as its parent.
            AuthCtx proxyAuthCtx = applyProxyUser(req, authCtx);
            AuditContextBase.setAuthContext(proxyAuthCtx);
            return proxyAuthCtx;
        }catch(IOException e) {
            logger.error("Failed to read authentication info ", e);
            throw new DKUSecurityException("Failed to read authentication info");
        }
    }
    
    /**
     * If there is no ticket header and no Basic or Bearer authorization, this falls back to the UI
     * session without the XSRF check. An authorization header of any other scheme also takes this
     * fallback. Unlike the key-only lookups, it does not set the audit context.
     */
    public AuthCtx getFromAnyNoXSRF(HttpServletRequest req) throws DKUSecurityException {
        try {
            AuthCtx authCtx;
            if(req.getHeader("x-dku-apiticket") != null) {
                authCtx = ticket.getMandTicketAuthCtx(req);
            } else {
                if (APIAuthUtils.hasBasicOrBearerHeader(req)) {
                    PublicAPIKey key = publicApi.getKey(req);
                    authCtx = GHAuthCtx.forAPIKey(key);
                } else {
                    authCtx = ui.getUserNoXSRF(req); // may be null
                }
            }
            // When there is no session and no proxy header, null passes through and is returned.
            return applyProxyUser(req, authCtx);
        } catch(IOException e) {
            logger.error("Failed to read authentication info ", e);
            throw new DKUSecurityException("Failed to read authentication info");
        }
    }

    /**
     * Same precedence as getFromAnyNoXSRF, except that the session fallback goes through
     * ui.getUser instead of getUserNoXSRF.
     */
    public AuthCtx getFromAny(HttpServletRequest req) throws DKUSecurityException {
        try {
            AuthCtx authCtx;
            if(req.getHeader("x-dku-apiticket") != null) {
                authCtx = ticket.getMandTicketAuthCtx(req);
            } else {
                if (APIAuthUtils.hasBasicOrBearerHeader(req)) {
                    PublicAPIKey key = publicApi.getKey(req);
                    authCtx = GHAuthCtx.forAPIKey(key);
                } else {
                    authCtx = ui.getUser(req);
                }
            }

            return applyProxyUser(req, authCtx);
        } catch(IOException e) {
            logger.error("Failed to read authentication info ", e);
            throw new DKUSecurityException("Failed to read authentication info");
        }
    }

    /**
     * Returns null instead of throwing when there is no ticket, no authorization header and no
     * session. The null check runs before applyProxyUser, so a proxy header is never applied to a
     * missing session. Here any authorization header, whatever its scheme, is treated as a public
     * API key.
     */
    public AuthCtxUsage getWithContextFromAnyOrNullNoXSRF(HttpServletRequest req) throws DKUSecurityException {
        try {
            if(req.getHeader("x-dku-apiticket") != null) {
                APITicketService.TicketUsage tu = ticket.getAndUseMandTicket(req);
                AuthCtx authCtx = applyProxyUser(req, tu.getAuthCtx());
                return new ProxyTicketUsage(tu, authCtx);
            } else {
                if (req.getHeader("authorization") == null) {
                    AuthCtx authCtx = ui.getUserNoXSRF(req); // may be null
                    if (authCtx == null) return null;

                    AuthCtx proxyAuthCtx = applyProxyUser(req, authCtx);

                    return new SimpleDSSAuthCtxUsage(proxyAuthCtx);
                } else {
                    PublicAPIKey key = publicApi.getKey(req);
                    AuthCtx authCtx = GHAuthCtx.forAPIKey(key);

                    AuthCtx proxyAuthCtx = applyProxyUser(req, authCtx);

                    return new SimpleDSSAuthCtxUsage(proxyAuthCtx);
                }
            }
        }catch(IOException e) {
            logger.error("Failed to read authentication info ", e);
            throw new DKUSecurityException("Failed to read authentication info");
        }
    }

    /**
     * Same as getWithContextFromAnyOrNullNoXSRF, except that the session comes from ui.getUser and
     * a missing session throws the no-authentication error instead of returning null.
     */
    public AuthCtxUsage getWithContextFromAny(HttpServletRequest req) throws DKUSecurityException {
        try {
            if(req.getHeader("x-dku-apiticket") != null) {
                APITicketService.TicketUsage tu = ticket.getAndUseMandTicket(req);
                AuthCtx authCtx = applyProxyUser(req, tu.getAuthCtx());
                return new ProxyTicketUsage(tu, authCtx);
            } else {
                if (req.getHeader("authorization") == null) {
                    AuthCtx authCtx = ui.getUser(req);
                    if (authCtx == null) {
                        throw new NotAuthenticatedException("Authentication not provided", "no-authentication");
                    }
                    AuthCtx proxyAuthCtx = applyProxyUser(req, authCtx);

                    return new SimpleDSSAuthCtxUsage(proxyAuthCtx);
                } else {
                    PublicAPIKey key = publicApi.getKey(req);
                    AuthCtx authCtx = GHAuthCtx.forAPIKey(key);

                    AuthCtx proxyAuthCtx = applyProxyUser(req, authCtx);

                    return new SimpleDSSAuthCtxUsage(proxyAuthCtx);
                }
            }
        }catch(IOException e) {
            logger.error("Failed to read authentication info ", e);
            throw new DKUSecurityException("Failed to read authentication info");
        }
    }
    
    /**
     * Defaults to the lookup without the XSRF check.
     */
    public void verifyDebugAccess_NT(HttpServletRequest req) throws DKUSecurityException {
        verifyDebugAccess_NT(req, false);
    }

    public void verifyDebugAccess_NT(HttpServletRequest req, boolean checkXSRF) throws DKUSecurityException {
        // A caller presenting the shared secret in this header passes without any user lookup or
        // transaction. The header value is trimmed before the comparison, and a null header never
        // matches.
        String ss = req.getHeader("X-DKU-IPythonSharedSecret");
        if(ss != null && StringUtils.equals(ss.trim(), SharedSecretUtils.getSharedSecret(true))) {
            logger.debug("Debug call allowed via shared secret");
        } else {
            // Otherwise the caller must resolve to an admin context inside a read transaction, and
            // checkXSRF chooses getFromAny or getFromAnyNoXSRF. Because those lookups apply proxy
            // substitution, the admin check runs on the proxied user when a proxy header is sent.
            try (Transaction t = transactionService.beginRead()) {
                AuthCtx authCtx;
                if (checkXSRF) {
                    authCtx = getFromAny(req);
                } else {
                    authCtx = getFromAnyNoXSRF(req);
                }
                if (authCtx == null) {
                    throw new DKUSecurityException("You are not allowed to call this");
                }

                if (!authCtx.isAdmin()) {
                    throw new DKUSecurityException("You are not allowed to call this");
                }

                logger.debug("Debug call allowed via AuthCtx");
            }
        }
    }

    /**
     * When X-DKU-ProxyUser is set, the original context must be admin; a new context is then built
     * for the named user, linked to the original as parent and tagged with a via entry. Example:
     * an admin with identifier admin1 and header value user2 gives user2's context with the via
     * entry "proxyuser-from: admin1". Without the header the original is returned unchanged.
     */
    private AuthCtx applyProxyUser(HttpServletRequest req, AuthCtx originalAuthCtx) throws DKUSecurityException {
        if (req.getHeader("X-DKU-ProxyUser") != null) {
            if(!originalAuthCtx.isAdmin()) {
                throw new UnauthorizedException("Original AuthCtx is not admin, proxyuser denied", "proxyuser-denied");
            }
            String proxyUser = req.getHeader("X-DKU-ProxyUser");

            AuthCtx proxyAuthCtx = authCtxCreationService.create(proxyUser);

            proxyAuthCtx.addParent(originalAuthCtx);
            proxyAuthCtx.addVia("proxyuser-from: " + originalAuthCtx.getIdentifier());

            return proxyAuthCtx;
        } else {
            return originalAuthCtx;
        }
    }

    /**
     * Usage wrapper for contexts that hold no resource: close does nothing and the payload is
     * null.
     */
    private static class SimpleDSSAuthCtxUsage implements AuthCtxUsage {
        private final AuthCtx authCtx;
        public SimpleDSSAuthCtxUsage(AuthCtx authCtx) {
            this.authCtx = authCtx;
        }

        @Override
        public void close() throws Exception {
        }

        @Override
        public AuthCtx getAuthCtx() {
            return authCtx;
        }

        public Object getPayload() {
            return null;
        }
    }

    /**
     * Usage wrapper for ticket auth. It exposes the context that may have been proxied, closing it
     * closes the underlying ticket usage, and its payload is the ticket.
     */
    private static class ProxyTicketUsage implements AuthCtxUsage {
        private final APITicketService.TicketUsage ticketUsage;
        private final AuthCtx proxyAuthCtx;

        public ProxyTicketUsage(APITicketService.TicketUsage ticketUsage, AuthCtx proxyAuthCtx) {
            this.ticketUsage = ticketUsage;
            this.proxyAuthCtx = proxyAuthCtx;
        }

        @Override
        public void close() throws Exception {
            this.ticketUsage.close();
        }

        @Override
        public AuthCtx getAuthCtx() {
            return proxyAuthCtx;
        }

        public Object getPayload() {
            return ticketUsage.getTicket();
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.security.auth");
}
