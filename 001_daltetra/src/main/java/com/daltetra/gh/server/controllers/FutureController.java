/*
 * Lets logged-in users poll, abort and list background futures held by FutureServiceBase, and lets
 * admins list the futures of every user. Each handler resolves or checks the caller in a short
 * read transaction and closes it before calling the future service. get-update and peek-update
 * differ in the service call they make, getUpdate versus getProgress, and peek returns an unknown
 * marker when no progress exists. Both list endpoints go through buildUpdateList, which collects
 * the current progress for each future id and orders the results by start time.
 */
package com.daltetra.gh.server.controllers;

import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureServiceBase;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.security.auth.UIAuthService;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class FutureController extends DIPInternalControllerBase {
    static DKULogger logger = DKULogger.getLogger("dku.futureController");

    @Autowired
    private FutureServiceBase futureService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @AuditNotNeeded
    @RequestMapping("/api/futures/get-update")
    public void getUpdate(HttpServletRequest req, HttpServletResponse resp, String futureId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // The returned user is discarded; this call only requires that someone is logged in.
            authService.getMandatoryUser(req);
        }
        FutureResponse<Object> update = futureService.getUpdate(futureId);
        writeJSON(resp, update);
    }

    @AuditNotNeeded
    @RequestMapping("/api/futures/peek-update")
    public void peekUpdate(HttpServletRequest req, HttpServletResponse resp, String futureId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        FutureResponse<Object> update = futureService.getProgress(futureId);
        // When no progress is found, the JSON response has unknown=true and nothing else set,
        // rather than being null.
        if (update == null) {
            update = new FutureResponse<Object>();
            update.unknown = true;
        }
        writeJSON(resp, update);
    }

    @AuditedCall({"msgType", "future-abort", "futureId", "${futureId}"})
    @RequestMapping("/api/futures/abort")
    public void abort(HttpServletRequest req, HttpServletResponse resp, String futureId) throws IOException {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // The caller's AuthCtx is passed along with the id to the service's abort.
        futureService.abort(futureId, user);
    }

    @AuditedCall({"msgType", "future-list", "all", "false"})
    @RequestMapping("/api/futures/list")
    public void list(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        AuthCtx liu;
        try (Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
        }
        // Only the futures registered under the caller's identifier are listed.
        List<FutureResponse<?>> updates = buildUpdateList(futureService.getThreads(liu.getIdentifier()));
        writeJSON(resp, updates);
    }

    @AuditedCall({"msgType", "future-list", "all", "true"})
    @RequestMapping("/api/futures/list-all")
    public void listAll(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        // Admin rights are checked first, and then every thread from the service is included,
        // whoever owns it.
        List<FutureResponse<?>> updates = buildUpdateList(futureService.getAllThreads());
        writeJSON(resp, updates);
    }

    /**
     * Progress is fetched again for each future id, and ids whose lookup returns null are left
     * out.
     */
    private List<FutureResponse<?>> buildUpdateList(Map<String, FutureThreadBase<?>> futures) {
        List<FutureResponse<?>> updates = Lists.newArrayList();
        for (Map.Entry<String, FutureThreadBase<?>> running : futures.entrySet()) {
            FutureResponse<Object> progress = futureService.getProgress(running.getKey());
            if (progress != null) {
                updates.add(progress);
            }
        }
        // Most recently started first
        Collections.sort(updates, new Comparator<FutureResponse<?>>() {
            @Override
            public int compare(FutureResponse<?> r0, FutureResponse<?> r1) {
                // Comparison negates the startTime difference: with r0 started at 2000 and r1 at
                // 1000, it returns -(1000), which is below zero, so r0 sorts before r1.
                return -(int) (r0.startTime - r1.startTime);
            }
        });
        return updates;
    }

}
