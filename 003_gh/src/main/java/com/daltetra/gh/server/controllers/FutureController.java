/*
 * Exposes HTTP endpoints to poll, peek at, abort and list background futures held by the future
 * service. Every endpoint first authenticates the caller inside a short read transaction. It
 * closes that transaction and only then calls the future service. The get-update routes return the
 * service's getUpdate result. Peek and the two list routes read getProgress instead. Listing is
 * limited to the caller's identifier, or covers all threads behind an admin check. Either way the
 * entries are built by buildUpdateList and returned newest first.
 */
package com.daltetra.gh.server.controllers;

import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.futures.NoRemoteFutureService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.security.auth.UIAuthService;
import com.google.common.collect.Lists;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class FutureController extends DIPInternalControllerBase {
    @AuditNotNeeded
    @RequestMapping("/api/intercom/futures/get-update")
    public void getUpdateIntercom(HttpServletRequest req, HttpServletResponse resp,
                         String futureId) throws Exception{
        // The read transaction is held only while the caller is authenticated, and the returned
        // user is discarded. The call matters only because it throws for a missing user, which
        // stops the request before the update is fetched.
        try(Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        // This does the same work as getUpdate below; only the request path differs.
        FutureResponse<Object> update = futureService.getUpdate(futureId);
        writeJSON(resp, update);
    }

    @AuditNotNeeded
    @RequestMapping("/api/futures/get-update")
    public void getUpdate(HttpServletRequest req, HttpServletResponse resp,
                          String futureId) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }

        writeJSON(resp, futureService.getUpdate(futureId));
    }

    @AuditNotNeeded
    @RequestMapping("/api/futures/peek-update")
    public void peekUpdate(HttpServletRequest req, HttpServletResponse resp,
            String futureId) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        // getProgress can return null for an id it has no entry for. Rather than writing null, the
        // endpoint answers with an empty response whose unknown flag is set.
        FutureResponse<Object> update = futureService.getProgress(futureId);
        if (update == null) {
            update = new FutureResponse<Object>();
            update.unknown = true;
        }
        writeJSON(resp, update);
    }

    @AuditedCall({"msgType", "future-abort", "futureId", "${futureId}"})
    @RequestMapping("/api/futures/abort")
    public void abort(HttpServletRequest req, HttpServletResponse resp,
                      String futureId) throws IOException {
        // user is declared outside the try so it outlives the read transaction. If
        // getMandatoryUser throws, abort is never reached.
        AuthCtx user = null;
        try(Transaction t = transactionService.beginRead())
        {
          user = authService.getMandatoryUser(req);
        }
        // The caller's auth context is passed to the service along with the id.
        futureService.abort(futureId, user);
    }

    @AuditedCall({"msgType", "future-list", "all", "false"})
    @RequestMapping("/api/futures/list")
    public void list(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        AuthCtx liu = null;
        try(Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
        }
        // Only the threads that getThreads returns for the caller's identifier are listed, whereas
        // listAll reads getAllThreads behind an admin check.
        List<FutureResponse<?>> updates = buildUpdateList(futureService.getThreads(liu.getIdentifier()), false, true);
        writeJSON(resp, updates);
    }

    @AuditedCall({"msgType", "future-list", "all", "true"})
    @RequestMapping("/api/futures/list-all")
    public void listAll(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        List<FutureResponse<?>> updates = buildUpdateList(futureService.getAllThreads(), false, true);
        writeJSON(resp, updates);
    }

    /**
     * Builds the list by looking up getProgress for each thread key, keeping the non-null results
     * and sorting them newest first. When withNotScenarios is false, every entry is skipped and
     * the result is empty. Both callers pass true.
     */
    private List<FutureResponse<?>> buildUpdateList(Map<String, FutureThreadBase<?>> threads, boolean withScenarios, boolean withNotScenarios) {
        List<FutureResponse<?>> updates = Lists.newArrayList();
        for (Map.Entry<String, FutureThreadBase<?>> running : threads.entrySet()) {
            if (!withNotScenarios) {
                continue;
            }
            FutureResponse<Object> progress = futureService.getProgress(running.getKey());
            // Keys for which getProgress returns null are dropped rather than listed as unknown.
            if (progress != null) {
                // Store in list
                updates.add(progress);
            }
        }
        // Most recently started first
        Collections.sort(updates, new Comparator<FutureResponse<?>>() {
            @Override
            public int compare(FutureResponse<?> o1, FutureResponse<?> o2) {
                // The arguments are reversed, so the larger startTime sorts first: a future
                // started at 200 comes before one started at 100. Long.compare avoids the overflow
                // a subtraction of longs cast to int could hit.
                return Long.compare(o2.startTime, o1.startTime);
            }
        });
        return updates;
    }

    @Autowired
    private NoRemoteFutureService futureService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private TransactionService transactionService;

    static DKULogger logger = DKULogger.getLogger("dku.futureController");
}
