/*
 * Public API endpoints under /publicapi/futures that list, inspect and abort long-running
 * background jobs held by NoRemoteFutureService. Each handler resolves the caller's ticket or API
 * key inside a read transaction, then uses canAccess to check that the caller is an admin or owns
 * the job. The single-job endpoints look the job up outside any transaction and open a second read
 * transaction only for the access check, so the later fetch or abort also runs outside a
 * transaction.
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
import org.springframework.web.bind.annotation.ResponseBody;

/** This implements part of the public API.
    It is used to query long running operations and their output. */
@Controller
@RequestMapping("/publicapi/futures")
public class PublicAPIFuturesController extends PublicAPIControllerBase {
    @Autowired private MetaAuthService authService;
    @Autowired private TransactionService transactionService;
    @Autowired private NoRemoteFutureService futureService;
    @Autowired private IPermissionsService permissionsService;
    
    /**
     * Grants access to admins; otherwise grants it only when the job's owner equals the caller's
     * associated user or identifier, compared with the null-safe StringUtils.equals.
     */
    private boolean canAccess(AuthCtx authCtx, FutureResponse<?> fr) throws UnauthorizedException, DKUSecurityException {
        if (!permissionsService.isAdmin(authCtx) && !StringUtils.equals(fr.owner, authCtx.getAssociatedDSSUserOrIdentifier())) {
            return false;
        }
        return true;
    }
    
    @AuditedCall(value={"msgType", "futures-list"})
    @RequestMapping(value="/", method=RequestMethod.GET)
    public void list(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam(required=false, defaultValue="false") boolean allUsers, 
            @RequestParam(required=false, defaultValue="false") boolean withScenarios,
            @RequestParam(required=false, defaultValue="true")  boolean withNotScenarios) throws Exception {
        List<FutureResponse<?>> updates = Lists.newArrayList();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // Listing only the caller's own jobs needs an impersonated user, because that name
            // selects which threads to read; a key without one must pass allUsers=true.
            if (!allUsers && StringUtils.isBlank(authCtx.getDSSUserForImpersonation())) {
                throw new IllegalArgumentException("No user associated to the call, cannot list futures (the call is using an API key without impersonated user)");
            }
            
            // With allUsers the service returns every thread, but canAccess below still narrows a
            // non-admin caller to the jobs they own.
            final Map<String, FutureThreadBase<?>> allFutures = allUsers ? futureService.getAllThreads() : futureService.getThreads(authCtx.getDSSUserForImpersonation());
            for (Map.Entry<String, FutureThreadBase<?>> running : allFutures.entrySet()) {
                // When withNotScenarios is false, every entry is skipped and the response is an
                // empty list.
                if (!withNotScenarios) {
                    continue;
                }
                FutureResponse<Object> fr = futureService.getProgress(running.getKey());
                // A job whose progress lookup returns null is left out.
                if (fr != null && canAccess(authCtx, fr)) {
                    updates.add(fr);
                }
            }
            
            // Most recently started first
            Collections.sort(updates, new Comparator<FutureResponse<?>>() {
               @Override public int compare(FutureResponse<?> r0, FutureResponse<?> r1) {
                   // The arguments are reversed to sort in descending order: start times 100 and
                   // 200 put the job started at 200 first.
                   return Long.compare(r1.startTime, r0.startTime);
               } 
            });
        }
        // Written after the transaction has closed, since the list is already fully built.
        writeJSON(resp, updates);
    }
    
    @AuditedCall(value={"msgType", "future-get", "futureId", "${jobId}"})
    @RequestMapping(value="/{jobId}", method=RequestMethod.GET)
    @ResponseBody
    public FutureResponse<?> get(
            HttpServletRequest req,
            HttpServletResponse resp, 
            @PathVariable String jobId, 
            @RequestParam(required=false, defaultValue="false") boolean peek) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        // An unknown id fails with IllegalArgumentException before any permission check.
        FutureResponse<?> fr = futureService.getProgress(jobId);
        if (fr == null) {
            throw new IllegalArgumentException("No future by that id");
        }
        try (Transaction t = transactionService.beginRead()) {
            if (!canAccess(authCtx, fr)) {
                throw new DKUSecurityException("Insufficient rights to inspect future");
            }
        }
        // With peek=true the progress snapshot read above is returned; otherwise the response
        // comes from futureService.getUpdate, which is called only after the access check has
        // passed.
        if (!peek) {
            fr = futureService.getUpdate(jobId);
        }
        return fr;
    }
    
    @AuditedCall(value={"msgType", "future-abort", "futureId", "${jobId}"})
    @RequestMapping(value="/{jobId}", method=RequestMethod.DELETE)
    public void abort(HttpServletRequest req, HttpServletResponse resp, @PathVariable String jobId) throws IOException, DKUSecurityException {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        // Same lookup-then-check order as get: an unknown id is rejected first, then rights are
        // checked in a separate read transaction.
        FutureResponse<?> fr = futureService.getProgress(jobId);
        if (fr == null) {
            throw new IllegalArgumentException("No future by that id");
        }
        try (Transaction t = transactionService.beginRead()) {
            if (!canAccess(authCtx, fr)) {
                throw new DKUSecurityException("Insufficient rights to abort future");
            }
        }
        // The caller's auth context is passed to the service together with the job id.
        futureService.abort(jobId, authCtx);
    }
    
    static DKULogger logger = DKULogger.getLogger("dku.api.futures");
}
