// Stand-in for the platform's performance helpers: slow code handlers and marking of outgoing HTTP requests.
package com.daltetra.dip.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpRequestInterceptor;

public class PerfUtils {
    /** Code to run, in the slow thread itself, when a thread is found slow */
    @FunctionalInterface
    public interface SlowCodeHandler {
        void onSlowCode();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.perf");
    private static final List<SlowCodeHandler> handlers = new CopyOnWriteArrayList<>();
    private static final ThreadLocal<int[]> httpRequests = ThreadLocal.withInitial(() -> new int[1]);

    /** Notes in the debug log and in the per-thread count each outgoing HTTP request of the client it is added to */
    public static final HttpRequestInterceptor MARK_HTTP_REQUEST_INTERCEPTOR = (request, context) -> {
        httpRequests.get()[0]++;
        if (logger.isDebugEnabled()) {
            logger.debug("Outgoing HTTP request: " + request.getRequestLine());
        }
    };

    public static void registerSlowCodeHandler(SlowCodeHandler handler) {
        handlers.add(handler);
    }

    /** Number of outgoing HTTP requests marked on the current thread */
    public static int getHttpRequestsCount() {
        return httpRequests.get()[0];
    }

    /** Threshold above which a call counts as slow: system property dku.perf.slowCodeThresholdMs, default 10 s */
    public static long getSlowThresholdMs() {
        String s = System.getProperty("dku.perf.slowCodeThresholdMs");
        try {
            return s != null ? Long.parseLong(s) : 10000L;
        } catch (NumberFormatException e) {
            return 10000L;
        }
    }

    /** Runs the registered handlers in the current thread if elapsedMs is over the slow threshold */
    public static void checkSlow(String what, long elapsedMs) {
        if (elapsedMs < getSlowThresholdMs()) {
            return;
        }
        logger.info(what + " was slow (" + elapsedMs + "ms)");
        for (SlowCodeHandler h : handlers) {
            try {
                h.onSlowCode();
            } catch (Exception e) {
                logger.warn("Slow code handler failed", e);
            }
        }
    }

}
