/*
 * Exposes REST endpoints to list, inspect and abort background futures. Each endpoint resolves the
 * caller's AuthCtx from the request inside a read transaction. canAccess lets a caller see a
 * future only as an admin or as its owner. list gathers progress for the caller's threads, or for
 * all threads when allUsers is set, filters it with canAccess and sorts it newest first. get
 * returns either the progress or the full update, and abort checks rights before delegating to
 * NoRemoteFutureService.
 */
package com.daltetra.gh.server.api;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.futures.NoRemoteFutureService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.security.auth.MetaAuthService;
import com.google.common.collect.Lists;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/publicapi/futures")
public class PublicAPIFuturesController extends PublicAPIControllerBase {
    @Autowired
    private MetaAuthService authService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private NoRemoteFutureService futureService;

    @Autowired
    private IPermissionsService permissionsService;

    /**
     * Ownership is tested by comparing fr.owner with the caller's associated user or identifier
     * using StringUtils.equals.
     */
    private boolean canAccess(AuthCtx authCtx, FutureResponse<?> fr) throws UnauthorizedException, DKUSecurityException {
        if (permissionsService.isAdmin(authCtx) ||
                StringUtils.equals(fr.owner, authCtx.getAssociatedDSSUserOrIdentifier()))
            return true;
        return false;
    }

    @AuditedCall(value = {"msgType", "futures-list"})
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required=false, defaultValue="false") boolean allUsers,
                     @RequestParam(required=false, defaultValue="false") boolean withScenarios, @RequestParam(required=false, defaultValue="true") boolean withNotScenarios) throws Exception {
        List<FutureResponse<?>> updates = Lists.newArrayList();
        try  (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            // Without allUsers the listing is keyed by the impersonated user, so an API key with
            // no such user is rejected; with allUsers this check is skipped and canAccess does the
            // filtering instead.
            if (!allUsers && StringUtils.isBlank(authCtx.getDSSUserForImpersonation()))
                throw new IllegalArgumentException("No user associated to the call, cannot list futures (the call is using an API key without impersonated user)");

            // The keys of this map are the future ids used to fetch progress below.
            Map<String, FutureThreadBase<?>> allFutures = allUsers ? futureService.getAllThreads() : futureService.getThreads(authCtx.getDSSUserForImpersonation());

            for (Map.Entry<String, FutureThreadBase<?>> running : allFutures.entrySet()) {
                // When withNotScenarios is false, every entry is skipped and the response is an
                // empty list.
                if (!withNotScenarios)
                    continue;

                FutureResponse<Object> fr = futureService.getProgress(running.getKey());
                // Futures with null progress are left out, as are those canAccess rejects, so even
                // with allUsers a non-admin sees only the futures they own.
                if (fr != null && canAccess(authCtx, fr)) {
                    updates.add(fr);
                }
            }

            // Most recent first
            Collections.sort(updates, new Comparator<FutureResponse<?>>() {
                public int compare(FutureResponse<?> r0, FutureResponse<?> r1) {
                    // The arguments are swapped to sort in descending order: with start times 100
                    // and 250, the one at 250 comes first.
                    return Long.compare(r1.startTime, r0.startTime);
                };
            });
        }
        // The JSON is written after the read transaction has closed.
        writeJSON(resp, updates);
    }

    @AuditedCall(value = {"msgType", "future-get", "futureId", "${jobId}"})
    @RequestMapping(value = "/{jobId}", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String jobId, @RequestParam(required = false, defaultValue="false") boolean peek) throws Exception {
        try  (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            FutureResponse<?> fr = futureService.getProgress(jobId);
            if (fr == null)
                throw new IllegalArgumentException("No future by that id");
            // Access is checked against the progress object before any update is fetched.
            if (!canAccess(authCtx, fr))
                throw new DKUSecurityException("Insufficient rights to inspect future");

            // With peek false, the response carries the result of getUpdate instead of the
            // progress checked above; with peek true, that progress is returned as is.
            if (!peek) {
                // Fetch the update rather than only the progress
                fr = futureService.getUpdate(jobId);
            }
            writeJSON(resp, fr);
        }
    }

    @AuditedCall(value = {"msgType", "future-abort", "futureId", "${jobId}"})
    @RequestMapping(value = "/{jobId}", method = RequestMethod.DELETE)
    public void abort(HttpServletRequest req, HttpServletResponse resp, @PathVariable String jobId) throws IOException, DKUSecurityException {
        AuthCtx authCtx;
        // Each transaction covers only the auth lookup or the rights check; the progress lookup
        // and the abort itself run outside any transaction.
        try  (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }

        // A missing future raises IllegalArgumentException before any rights check.
        FutureResponse<?> fr = futureService.getProgress(jobId);
        if (fr == null)
            throw new IllegalArgumentException("No future by that id");
        try  (Transaction t = transactionService.beginRead()) {
            if (!canAccess(authCtx, fr))
                throw new DKUSecurityException("Insufficient rights to abort future");
        }

        futureService.abort(jobId, authCtx);
    }

    static DKULogger logger = DKULogger.getLogger("dku.api.futures");
}
