/*
 * Turns the caller of an HTTP request into an AuthCtx by trying several methods in a fixed order.
 * An "x-dku-apiticket" header wins first, then an API key from the authorization header, and, in
 * the getFromAny methods, the UI session. Every path passes through applyProxyUser, which lets an
 * admin act as another user named in "X-DKU-ProxyUser". Methods ending in _NT open a read
 * transaction around the call, and the others open none. Methods that return an AuthCtxUsage wrap
 * the context so that closing it releases any ticket usage.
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

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service aggregating several auth methods into one
 */
@Service
public class MetaAuthService {
    @Autowired
    private PublicAPIKeyAuthService publicApi;

    @Autowired
    private UIAuthService ui;

    @Autowired
    private TicketAuthService ticket;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private AuthCtxCreationService authCtxCreationService;

    /**
     * Runs the lookup inside a read transaction. Try-with-resources closes it once the usage has
     * been built, and also when an exception is thrown.
     */
    public AuthCtxUsage getTicketOrKeyAndContext_NT(final HttpServletRequest req) throws DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            return getTicketOrKeyAndContext(req);
        }
    }

    /**
     * An authorization header of any scheme is sent to the API key lookup. Only a missing header
     * raises "no-authentication".
     */
    public AuthCtxUsage getTicketOrKeyAndContext(final HttpServletRequest req) throws DKUSecurityException {
        try {
            if (req.getHeader("x-dku-apiticket") != null) {
                // getAndUseMandTicket returns a TicketUsage that stays open inside
                // ProxyTicketUsage, so callers should close the returned usage. The resolved
                // context is also set as the audit context.
                APITicketService.TicketUsage ticketUsage = ticket.getAndUseMandTicket(req);
                AuthCtx authCtx = applyProxyUser(req, ticketUsage.getAuthCtx());
                AuditContextBase.setAuthContext(authCtx);
                return new ProxyTicketUsage(ticketUsage, authCtx);
            } else if (req.getHeader("authorization") == null) {
                throw new NotAuthenticatedException("Authentication not provided", "no-authentication");
            } else {
                PublicAPIKey key = publicApi.getKey(req);
                AuthCtx authCtx = GHAuthCtx.forAPIKey(key);
                authCtx = applyProxyUser(req, authCtx);
                AuditContextBase.setAuthContext(authCtx);
                return new SimpleDSSAuthCtxUsage(authCtx);
            }
        } catch (IOException e) {
            // IOExceptions from the ticket or key lookup are logged with their cause, then thrown
            // again as a plain DKUSecurityException without the cause attached.
            logger.error("Failed to read authentication info ", e);
            throw new DKUSecurityException("Failed to read authentication info");
        }
    }

    public AuthCtx getTicketOrKey_NT(final HttpServletRequest req) throws DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            return getTicketOrKey(req);
        }
    }

    /**
     * Uses the same header order as getTicketOrKeyAndContext, but the ticket yields only an
     * AuthCtx, so nothing is left open. The proxy user is applied once for both sources, and then
     * the audit context is set.
     */
    public AuthCtx getTicketOrKey(final HttpServletRequest req) throws DKUSecurityException {
        try {
            final AuthCtx authCtx;
            if (req.getHeader("x-dku-apiticket") != null) {
                authCtx = ticket.getMandTicketAuthCtx(req);
            } else if (req.getHeader("authorization") == null) {
                throw new NotAuthenticatedException("Authentication not provided", "no-authentication");
            } else {
                PublicAPIKey key = publicApi.getKey(req);
                authCtx = GHAuthCtx.forAPIKey(key);
            }
            AuthCtx proxyAuthCtx = applyProxyUser(req, authCtx);
            AuditContextBase.setAuthContext(proxyAuthCtx);
            return proxyAuthCtx;
        } catch (IOException e) {
            logger.error("Failed to read authentication info ", e);
            throw new DKUSecurityException("Failed to read authentication info");
        }
    }

    /**
     * WARNING - this method should only be called from
     * endpoints that have already checked XSRF or
     * that will be used in code flows that have already
     * checked XSRF
     */
    public AuthCtx getFromAnyNoXSRF(final HttpServletRequest req) throws DKUSecurityException {
        try {
            final AuthCtx authCtx;
            if (req.getHeader("x-dku-apiticket") != null) {
                authCtx = ticket.getMandTicketAuthCtx(req);
            } else if (APIAuthUtils.hasBasicOrBearerHeader(req)) {
                PublicAPIKey key = publicApi.getKey(req);
                authCtx = GHAuthCtx.forAPIKey(key);
            } else {
                authCtx = ui.getUserNoXSRF(req);// may be null
            }
            return applyProxyUser(req, authCtx);
        } catch (IOException e) {
            logger.error("Failed to read authentication info ", e);
            throw new DKUSecurityException("Failed to read authentication info");
        }
    }

    /**
     * Differs from getFromAnyNoXSRF only in reading the UI session through ui.getUser instead of
     * ui.getUserNoXSRF.
     */
    public AuthCtx getFromAny(final HttpServletRequest req) throws DKUSecurityException {
        try {
            final AuthCtx authCtx;
            if (req.getHeader("x-dku-apiticket") != null) {
                authCtx = ticket.getMandTicketAuthCtx(req);
            } else if (APIAuthUtils.hasBasicOrBearerHeader(req)) {
                PublicAPIKey key = publicApi.getKey(req);
                authCtx = GHAuthCtx.forAPIKey(key);
            } else {
                authCtx = ui.getUser(req);
            }
            return applyProxyUser(req, authCtx);
        } catch (IOException e) {
            logger.error("Failed to read authentication info ", e);
            throw new DKUSecurityException("Failed to read authentication info");
        }
    }

    /**
     * Returns null when there is no ticket, no authorization header and no UI session, so an
     * unauthenticated request gives null rather than an exception. None of its paths sets the
     * audit context.
     */
    public AuthCtxUsage getWithContextFromAnyOrNullNoXSRF(final HttpServletRequest req) throws DKUSecurityException {
        try {
            if (req.getHeader("x-dku-apiticket") != null) {
                APITicketService.TicketUsage ticketUsage = ticket.getAndUseMandTicket(req);
                AuthCtx authCtx = applyProxyUser(req, ticketUsage.getAuthCtx());
                return new ProxyTicketUsage(ticketUsage, authCtx);
            } else if (req.getHeader("authorization") != null) {
                PublicAPIKey key = publicApi.getKey(req);
                AuthCtx authCtx = GHAuthCtx.forAPIKey(key);
                AuthCtx proxyAuthCtx = applyProxyUser(req, authCtx);
                return new SimpleDSSAuthCtxUsage(proxyAuthCtx);
            } else {
                AuthCtx authCtx = ui.getUserNoXSRF(req);
                if (authCtx == null) {
                    return null;
                } else {
                    AuthCtx proxyAuthCtx = applyProxyUser(req, authCtx);
                    return new SimpleDSSAuthCtxUsage(proxyAuthCtx);
                }
            }
        } catch (IOException e) {
            logger.error("Failed to read authentication info ", e);
            throw new DKUSecurityException("Failed to read authentication info");
        }
    }

    /**
     * Defaults to skipping the XSRF check when it falls back to resolving an AuthCtx.
     */
    public void verifyDebugAccess_NT(final HttpServletRequest req) throws DKUSecurityException {
        verifyDebugAccess_NT(req, false);
    }

    public void verifyDebugAccess_NT(final HttpServletRequest req, boolean checkXSRF) throws DKUSecurityException {
        String sharedSecret = req.getHeader("X-DKU-IPythonSharedSecret");
        // A matching shared secret header, compared after trimming, grants access without opening
        // a transaction or resolving any user.
        if (sharedSecret != null && StringUtils.equals(sharedSecret.trim(), SharedSecretUtils.getSharedSecret(true))) {
            logger.debug("Debug call allowed via shared secret");
        } else {
            try (Transaction t = transactionService.beginRead()) {
                AuthCtx authCtx =
                    checkXSRF ? getFromAny(req)
                            : getFromAnyNoXSRF(req);
                // A null context and a non-admin context are both rejected with the same message,
                // so the caller cannot tell which case applied.
                if (authCtx == null)
                    throw new DKUSecurityException("You are not allowed to call this");
                if (!authCtx.isAdmin())
                    throw new DKUSecurityException("You are not allowed to call this");
                logger.debug("Debug call allowed via AuthCtx");
            }
        }
    }

    /**
     * Without the header, the original context is returned as it is. With it, only an admin
     * original may continue. A new context is then created for the named login, with the original
     * recorded as its parent and a via entry of the form "proxyuser-from: " followed by the
     * original identifier.
     */
    private AuthCtx applyProxyUser(HttpServletRequest req, AuthCtx originalAuthCtx) throws DKUSecurityException {
        if (req.getHeader("X-DKU-ProxyUser") != null) {
            if (!originalAuthCtx.isAdmin()) {
                throw new UnauthorizedException("Original AuthCtx is not admin, proxyuser denied", "proxyuser-denied");
            }
            String proxyUser = req.getHeader("X-DKU-ProxyUser");
            AuthCtx proxyAuthCtx = authCtxCreationService.create(proxyUser);
            proxyAuthCtx.addParent(originalAuthCtx);
            proxyAuthCtx.addVia("proxyuser-from: "+ originalAuthCtx.getIdentifier());
            return proxyAuthCtx;
        } else {
            return originalAuthCtx;
        }
    }

    /**
     * Usage for key or session auth, where nothing is held open. close does nothing and the
     * payload is null.
     */
    private static class SimpleDSSAuthCtxUsage implements AuthCtxUsage {
        private final AuthCtx authCtx;

        public SimpleDSSAuthCtxUsage(AuthCtx authCtx) {
            this.authCtx = authCtx;
        }
        @Override
        public void close() throws Exception { }
        @Override
        public AuthCtx getAuthCtx() {
            return authCtx;
        }

        public Object getPayload() {
            return null;
        }
    }

    /**
     * Pairs a ticket usage with the context, which may have been replaced by a proxy user.
     * getAuthCtx returns that context, while close and the payload come from the ticket usage
     * underneath.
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
            ticketUsage.close();
        }
        @Override
        public AuthCtx getAuthCtx() {
            return proxyAuthCtx;
        }

        public Object getPayload() {
            return ticketUsage.getTicket();
        }
    }

    /**
     * Declared at the end of the class but initialized when the class loads, so it is ready before
     * any method logs.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.security.auth");
}
