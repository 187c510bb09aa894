/*
 * Exposes HTTP endpoints under /api/debugging for inspecting and disturbing a running backend:
 * dumping thread stacks, open transactions, named locks, metrics, file-cache contents and active
 * API tickets, changing log levels, holding a transaction open, managing in-memory API keys,
 * ending the process and running a synthetic future. Every handler calls
 * metaAuthService.verifyDebugAccess_NT before doing any work, and four of them also pass true as a
 * second argument. The dump handlers write plain text straight to the servlet response, and
 * several also log the same text. The fake-future path finds a static payload factory by
 * reflection inside a read transaction, then submits a FakeFutureThread to the future service
 * after that transaction has closed.
 */
package com.daltetra.gh.server.controllers;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.NoRemoteFutureService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.security.tickets.BackendAPITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.DebugTransactionRegistry;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DKUDebugUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dip.utils.NamedRWLock;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.futures.FutureThread;
import com.daltetra.gh.security.GHAuthCtx;
import com.daltetra.gh.security.auth.MetaAuthService;
import com.daltetra.gh.security.auth.UIAuthService;
import com.daltetra.gh.security.model.LegacyGlobalScopePublicAPIKey;
import com.daltetra.gh.server.api.auth.PublicAPIKeysService;
import com.daltetra.gh.server.services.PubSubService;
import com.daltetra.gh.server.services.UsersService;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Random;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.LocalVariableTableParameterNameDiscoverer;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DebugController extends DIPInternalControllerBase {

    /**
     * Used by the handlers that log the same text they write to the response.
     */
    private static Logger logger = Logger.getLogger(DebugController.class);

    @Autowired
    private MetaAuthService metaAuthService;

    @Autowired
    private UIAuthService uiAuthService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private NoRemoteFutureService futureService;

    @Autowired
    private UsersService usersService;

    @Autowired
    private PubSubService pubSubService;

    @Autowired
    private PublicAPIKeysService publicAPIKeysService;

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/kill-backend")
    public void killBackend(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Access is checked before the exit, so a caller without access gets the exception instead
        // of stopping the JVM.
        metaAuthService.verifyDebugAccess_NT(req, true);

        System.err.println("********** Exiting on forced request");
        // Exit status is 1, and the response is never completed because the JVM stops inside this
        // call.
        System.exit(1);
    }

    @AuditedCall({"msgType", "slow-transaction-simulate"})
    @RequestMapping("/api/debugging/slow-transaction")
    public void slowTransaction(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam(defaultValue = "20000") int durationMs,
            @RequestParam(defaultValue = "false") boolean rw) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);

        // Holds either a write transaction begun as DSS or a read transaction open for durationMs,
        // which defaults to 20000 ms (20 s), and blocks this request thread the whole time;
        // try-with-resources closes the transaction only after the sleep.
        if (rw) {
            try (RWTransaction t = transactionService.beginWriteAsDSS()) {
                Thread.sleep(durationMs);
            }
        } else {
            try (Transaction t = transactionService.beginRead()) {
                Thread.sleep(durationMs);
            }
        }

        // This line is reached only after the transaction has closed, so the request's total time
        // covers the full hold.
        resp.setStatus(200);
    }

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/dump-backend-stacks")
    public void getBackendStacks(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);

        // All thread stacks go to the response writer, not to the log.
        DKUDebugUtils.printAllStacks(resp.getWriter());
    }

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/dump-transactions-state")
    public void dumpTransactionsState(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);

        logger.info("HTTP: requesting transactions state dump");

        // Looked up from the Spring context on each call rather than injected as a field.
        DebugTransactionRegistry dtr = SpringUtils.getBean(DebugTransactionRegistry.class);
        String dump = dtr.getTransactionStateDump();
        // The same dump is logged and then written to the response under a one-line header.
        logger.info(dump);
        resp.getWriter().write("Currently running transactions\n");
        resp.getWriter().write(dump);
    }

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/dump-named-locks")
    public void dumpNamedLocks(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);

        logger.info("HTTP: requesting named locks dump");

        // Each lock in the snapshot becomes one text block: [LOCK] with the owner thread's name
        // and id followed by that thread's stack, or [FREE] when it is not held.
        Map<String, NamedLock.LockInfo> map = NamedLock.dumpAcquiredLocksInfo();
        for (Map.Entry<String, NamedLock.LockInfo> entry : map.entrySet()) {
            String name = entry.getKey();
            NamedLock.LockInfo info = entry.getValue();
            String x = "";
            if (info.isLocked) {
                x = "[LOCK] " + name;
                Thread t = info.owner;
                // When the lock is marked locked but has no owner thread, the text reads
                // owner=null.
                x += " owner=" + (t == null ? null : t.getName() + "(" + t.getId() + ")");
                if (t != null) {
                    x += "\n";
                    // The stack is sampled now, so it shows where the owner thread is at dump
                    // time, not where it took the lock.
                    for (StackTraceElement elt : t.getStackTrace()) {
                        x += "\t" + elt.toString() + "\n";
                    }
                }
            } else {
                x += "[FREE] " + name;
            }
            // Each block is written with a trailing newline and also logged.
            resp.getWriter().write(x + "\n");
            logger.info(x);
        }
        // The read-write locks come next, where the owner is the write owner; (FREE) is added only
        // when there is no write owner, so a lock held by two readers prints writeOwner=null
        // readersCount=2 and still ends in (FREE).
        Map<String, NamedRWLock.RWLockInfo> rwLockMap = NamedRWLock.dumpAcquiredLocksInfo();
        for (Map.Entry<String, NamedRWLock.RWLockInfo> entry : rwLockMap.entrySet()) {
            String x = "[RWLOCK] " + entry.getKey();
            NamedRWLock.RWLockInfo info = entry.getValue();
            Thread t = info.owner;
            x += " writeOwner=" + (t == null ? null : t.getName() + "(" + t.getId() + ")");
            x += " readersCount=" + info.readLockCount;
            x += " queueLength=" + info.queueLength;
            if (t != null) {
                x += "\n";
                for (StackTraceElement elt : t.getStackTrace()) {
                    x += "\t" + elt.toString() + "\n";
                }
            } else {
                x += " (FREE)";
            }
            resp.getWriter().write(x + "\n");
            logger.info(x);
        }
    }

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/dump-metrics")
    public void dumpMetrics(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) boolean gc) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);

        logger.info("HTTP: requesting metrics dump");

        // gc is optional; when it is absent, Spring binds the primitive boolean as false, and the
        // value is passed to printMetrics unchanged.
        DKUDebugUtils.printMetrics(resp.getOutputStream(), gc);
    }

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/dump-file-cache-inspection")
    public void dumpFileCacheInspection(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);

        logger.info("HTTP: requesting file cache inspection");
        transactionService.getCache().inspectionData(resp.getWriter());
    }

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/dump-file-cache-item")
    public void dumpFileCacheInspection(HttpServletRequest req, HttpServletResponse resp, @RequestParam String path) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);

        logger.info("HTTP: requesting file cache inspection");
        resp.getWriter().write(transactionService.getCache().fullDumpItem(path));
    }

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/dump-api-tickets")
    public void dumpTickets(HttpServletRequest req, HttpServletResponse resp) throws IOException, DKUSecurityException {
        metaAuthService.verifyDebugAccess_NT(req);

        logger.info("HTTP: requesting API tickets dump");
        BackendAPITicketService ticketService = SpringUtils.getBean(BackendAPITicketService.class);
        // Writes a tab-separated table: one header row, then one row per active ticket with its
        // id, its creation time in local ISO format and the string form of its original user.
        resp.getWriter().write("Id\tCreation\tAuthCtx\n");
        for (APITicketService.Ticket ti : ticketService.getAllActiveTickets()) {
            resp.getWriter().write(ti.id);
            resp.getWriter().write("\t");
            resp.getWriter().write(DKUDateUtils.isoFormatLocal(ti.creationTime));
            resp.getWriter().write("\t");
            resp.getWriter().write(ti.getOriginalUser().toString());
            resp.getWriter().write("\n");
        }
    }

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/run-fake-future")
    public void fakeFuture(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) String projectKey,
                           @RequestParam String payloadClassName, @RequestParam String payloadMethodName, @RequestParam boolean randomUser) throws Exception {

        // Both are assigned inside the transaction and used after it closes, which is why they are
        // declared outside the try.
        GHAuthCtx authCtx;
        FuturePayload payload;

        metaAuthService.verifyDebugAccess_NT(req);

        Random random = new Random();
        try (Transaction t = transactionService.beginRead()) {
            // Admin rights are required on top of debug access, and the acting user defaults to
            // the caller.
            uiAuthService.failIfNotAdmin(req);
            authCtx = (GHAuthCtx) uiAuthService.getMandatoryUser(req);
            if (randomUser) {
                List<UsersDAO.User> users = usersService.listUsersInternalUnsafeEnabledOnly();
                // With randomUser, one enabled user is picked uniformly: with 4 users nextInt(4)
                // yields an index from 0 to 3, while an empty list makes nextInt throw
                // IllegalArgumentException.
                int picked = random.nextInt(users.size());
                authCtx = GHAuthCtx.forUserLogin(users.get(picked));
            }
            // The factory is the first declared method whose name matches, so overloads are not
            // told apart; it is later invoked with a null receiver, so it has to be static.
            Class<?> payloadClass = Class.forName(payloadClassName);
            Method payloadMethod = null;
            for (Method method : payloadClass.getDeclaredMethods()) {
                if (method.getName().equals(payloadMethodName)) {
                    payloadMethod = method;
                    break;
                }
            }
            List<Object> params = Lists.newArrayList();
            String[] parameterNames = null;
            // Parameter names serve only the log line below; if discovery fails or returns null
            // they print as empty strings.
            try {
                LocalVariableTableParameterNameDiscoverer discoverer = new LocalVariableTableParameterNameDiscoverer();
                parameterNames = discoverer.getParameterNames(payloadMethod);
            } catch (Throwable e) {
                logger.info("Cannot get method parameter names", e);
            }
            assert payloadMethod != null;
            Class<?>[] parameterTypes = payloadMethod.getParameterTypes();
            // Arguments are built by position, one per declared parameter type.
            for (int i = 0; i < parameterTypes.length; i++) {
                Class<?> parameterType = parameterTypes[i];
                String parameterName = parameterNames != null ? parameterNames[i] : "";
                logger.info("param " + parameterName + " of type " + parameterType.getCanonicalName());
                Object param = null;
                // Only future-thread parameters get a value; everything else is passed as null
                if (parameterType.isAssignableFrom(FutureThread.class)) {
                    FuturePayload fakePayload = new FuturePayload();
                    fakePayload.displayName = "fake in fake";
                    // This separate fake thread carries a placeholder payload used only while the
                    // factory runs.
                    param = new FakeFutureThread(authCtx, fakePayload);
                }
                params.add(param);
            }
            // The factory's return value is cast to FuturePayload, so any other return type fails
            // here with ClassCastException.
            payload = (FuturePayload) payloadMethod.invoke(null, params.toArray(new Object[0]));
        }

        // After the transaction closes, the returned payload is wrapped in a new FakeFutureThread
        // under the chosen auth context and submitted with 100 as runFuture's second argument; the
        // TypeToken fixes the response type that writeJSON serializes.
        FutureThread<String> ft = new FakeFutureThread(authCtx, payload);
        final FutureResponse<String> fr = futureService.runFuture(ft, 100, new TypeToken<FutureResponse<String>>() {});
        writeJSON(resp, fr);
    }

    /**
     * Future whose result is always the string "done" and whose danger level is 0; execute only
     * simulates nested progress.
     */
    private static class FakeFutureThread extends FutureThread<String> {
        private final FuturePayload payload;

        FakeFutureThread(GHAuthCtx authCtx, FuturePayload payload) {
            super(authCtx);
            this.payload = payload;
        }

        public FuturePayload getPayload() {
            return payload;
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        @Override
        public String getResult() {
            return "done";
        }

        @Override
        public void execute() throws Exception {
            // Four nested progress levels with five iterations each, in units FILES, RECORDS, SIZE
            // and NONE; the innermost loop sleeps 50 ms per step, so one run makes 5×5×5×5 = 625
            // sleeps, about 31.25 s.
            try(FutureProgress.AutocloseableFutureProgressState state0 = FutureProgress.pushAutoCloseableState("level 0", 5, FutureProgressState.StateUnit.FILES)) {
                for (int i0 = 0; i0 < 5; i0++) {
                    try(FutureProgress.AutocloseableFutureProgressState state1 = FutureProgress.pushAutoCloseableState("level 1", 5, FutureProgressState.StateUnit.RECORDS)) {
                        for (int i1 = 0; i1 < 5; i1++) {
                            // Level 2 declares a total of 5000 and advances by 1000 after each of
                            // its five iterations, so it ends at exactly 5000.
                            try(FutureProgress.AutocloseableFutureProgressState state2 = FutureProgress.pushAutoCloseableState("level 2", 5000, FutureProgressState.StateUnit.SIZE)) {
                                for (int i2 = 0; i2 < 5; i2++) {
                                    try(FutureProgress.AutocloseableFutureProgressState state3 = FutureProgress.pushAutoCloseableState("level 3", 5, FutureProgressState.StateUnit.NONE)) {
                                        for (int i3 = 0; i3 < 5; i3++) {
                                            Thread.sleep(50);
                                            state3.increment(1);
                                        }
                                    }
                                    state2.increment(1000);
                                }
                            }
                            // A parent advances only after try-with-resources has closed its child
                            // state, so the child level is popped before its parent's counter
                            // moves.
                            state1.increment(1);
                        }
                    }
                    state0.increment(1);
                }
            }
        }
    }

    @RequestMapping("/api/debugging/invalidate-in-memory-keys")
    @ResponseBody
    public void clearInMemoryKeys(HttpServletRequest req, HttpServletResponse resp) throws DKUSecurityException {
        metaAuthService.verifyDebugAccess_NT(req);

        publicAPIKeysService.invalidateInMemoryAPIKeys();
    }

    @RequestMapping("/api/debugging/list-in-memory-keys")
    @ResponseBody
    public List<LegacyGlobalScopePublicAPIKey> listInMemoryKeys(HttpServletRequest req, HttpServletResponse resp) throws DKUSecurityException {
        metaAuthService.verifyDebugAccess_NT(req);

        return publicAPIKeysService.listInMemoryAPIKeys();
    }

    @RequestMapping("/api/debugging/put-in-memory-key-in-the-past")
    @ResponseBody
    public void putInMemoryKeyInThePast(HttpServletRequest req, HttpServletResponse resp, @RequestParam String keyId) throws DKUSecurityException {
        metaAuthService.verifyDebugAccess_NT(req);

        // keyId is passed through unchanged, with no lookup or check in this controller.
        publicAPIKeysService.putInMemoryAPIKeyInThePast(keyId);
    }

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/set-global-log-level")
    public void setGlobalLogLevel(HttpServletRequest req, HttpServletResponse resp, @RequestParam String level) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);

        // log4j's Level.toLevel returns DEBUG for a name it does not recognize, so an unknown
        // level string sets the root logger to DEBUG instead of being rejected.
        Logger.getRootLogger().setLevel(Level.toLevel(level));
    }

    @AuditedCall({"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/set-logger-log-level")
    public void setLoggerLogLevel(HttpServletRequest req, HttpServletResponse resp, @RequestParam String logger, @RequestParam String level) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);

        // Within this method the request parameter named logger hides the static logger field;
        // Logger.getLogger creates the named logger if it does not exist yet.
        Logger.getLogger(logger).setLevel(Level.toLevel(level));
    }

}
