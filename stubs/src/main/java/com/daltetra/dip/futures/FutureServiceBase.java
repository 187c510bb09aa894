// Stand-in for the platform's future service: starts background jobs, lists them, reports progress and results, aborts them.
package com.daltetra.dip.futures;

import com.daltetra.dip.security.AuthCtx;
import com.google.gson.reflect.TypeToken;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public abstract class FutureServiceBase {
    /** A finished job stays available this long, so clients polling it still get its result. */
    static final long FINISHED_RETENTION_MS = 30 * 60 * 1000L;

    private final Map<String, FutureThreadBase<?>> futures = new ConcurrentHashMap<>();

    /**
     * Starts the job on its own thread and waits up to waitMs for it to end. The response carries
     * the result if the job ended within that time, otherwise its progress.
     */
    @SuppressWarnings("unchecked")
    public <T> FutureResponse<T> runFuture(FutureThreadBase<T> thread, int waitMs, TypeToken<FutureResponse<T>> responseType) throws InterruptedException {
        purgeExpired();
        thread.startTime = System.currentTimeMillis();
        futures.put(thread.jobId, thread);
        logger.info("Starting future " + thread.jobId + " for " + thread.getOwnerIdentifier());
        thread.start();
        if (waitMs > 0) {
            thread.join(waitMs);
        }
        return (FutureResponse<T>) build(thread, true);
    }

    /** Progress of the job without its result; null if no job has that id. */
    public FutureResponse<Object> getProgress(String jobId) {
        purgeExpired();
        FutureThreadBase<?> thread = jobId == null ? null : futures.get(jobId);
        return thread == null ? null : build(thread, false);
    }

    /** Progress of the job, with its result once it has ended; flagged unknown if no job has that id. */
    public FutureResponse<Object> getUpdate(String jobId) {
        purgeExpired();
        FutureThreadBase<?> thread = jobId == null ? null : futures.get(jobId);
        if (thread == null) {
            FutureResponse<Object> fr = new FutureResponse<>();
            fr.jobId = jobId;
            fr.unknown = true;
            return fr;
        }
        return build(thread, true);
    }

    public void abort(String jobId, AuthCtx by) {
        FutureThreadBase<?> thread = jobId == null ? null : futures.get(jobId);
        if (thread == null) {
            throw new IllegalArgumentException("No future by that id: " + jobId);
        }
        logger.info("Aborting future " + jobId + " on request of " + (by == null ? "unknown" : by.getIdentifier()));
        thread.abort();
    }

    public Map<String, FutureThreadBase<?>> getAllThreads() {
        purgeExpired();
        return new LinkedHashMap<>(futures);
    }

    public Map<String, FutureThreadBase<?>> getThreads(String ownerIdentifier) {
        purgeExpired();
        Map<String, FutureThreadBase<?>> ret = new LinkedHashMap<>();
        for (Map.Entry<String, FutureThreadBase<?>> e : futures.entrySet()) {
            if (ownerIdentifier != null && ownerIdentifier.equals(e.getValue().getOwnerIdentifier())) {
                ret.put(e.getKey(), e.getValue());
            }
        }
        return ret;
    }

    private FutureResponse<Object> build(FutureThreadBase<?> thread, boolean withResult) {
        FutureResponse<Object> fr = new FutureResponse<>();
        boolean finished = thread.finished;
        fr.jobId = thread.jobId;
        fr.alive = !finished;
        fr.aborted = thread.aborted;
        fr.startTime = thread.startTime;
        fr.runningTime = (finished ? thread.endTime : System.currentTimeMillis()) - thread.startTime;
        fr.owner = thread.getOwnerIdentifier();
        fr.payload = thread.getPayload();
        fr.progress = thread.progress.snapshot();
        if (finished && thread.failure != null) {
            Throwable t = thread.failure;
            fr.error = new FutureResponse.FutureError();
            fr.error.errorType = t.getClass().getName();
            fr.error.message = t.getMessage();
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            fr.error.stackTrace = sw.toString();
        } else if (finished && withResult && !thread.aborted) {
            fr.hasResult = true;
            fr.result = thread.getResult();
        }
        return fr;
    }

    private void purgeExpired() {
        long now = System.currentTimeMillis();
        for (Iterator<FutureThreadBase<?>> it = futures.values().iterator(); it.hasNext();) {
            FutureThreadBase<?> thread = it.next();
            if (thread.finished && now - thread.endTime > FINISHED_RETENTION_MS) {
                it.remove();
            }
        }
    }

    private static final Logger logger = Logger.getLogger("dku.futures");
}
