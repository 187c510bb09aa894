// Stand-in for the platform's kernel pool: kernels grouped by key, started on demand and kept warm, one slot per request, queued requests time out.
package com.daltetra.dip.kernel;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.SmartLogTail;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

/**
 * K is the kernel, D describes how to create a kernel; kernels made from the same D share a key.
 * R describes the requests a reserved capacity is meant for. A request is served by an idle,
 * started, alive kernel of its key; if there is none, a kernel is started if the per-key and global
 * maximums allow it, else the request waits (at most the queued-request timeout). A background task
 * keeps the reserved minimum of kernels per key, drops dead kernels and stops idle ones.
 */
public class KernelPool<K, D, R> {
    private static final long START_RETRY_DELAY_MS = 30_000L;

    public enum DeathReason { IDLE, DIED, REQUEST_FAILURE, MANUAL }

    public interface KernelController<K, D, R> {
        K createKernel(D kernelDesc);

        CompletableFuture<Void> startKernel(K kernel, D kernelDesc);

        CompletableFuture<Void> killKernel(K kernel);

        boolean isAlive(K kernel);

        String getKernelId(K kernel);

        /** An idle kernel above the minimum count is stopped after this many seconds unused. */
        int getAutoscaleTimeWindowSeconds(D kernelDesc);

        int getHardMaxParallelRequests(D kernelDesc);

        int getSoftMaxParallelRequests(D kernelDesc);

        /** Maximum number of kernels for this key, null for no limit. */
        Integer getMaxKernelCount(D kernelDesc);

        /** A kernel is never stopped for idleness before it has lived this long. */
        int getMinimumRetentionTimeSeconds(D kernelDesc);

        SmartLogTail getKernelLog(K kernel);

        default int getGlobalMaxKernelCount() {
            return Integer.MAX_VALUE;
        }

        /** How long a request may wait for a kernel, null for no limit. */
        default Long getQueuedRequestTimeoutInNs() {
            return null;
        }

        default Collection<ReservedCapacityRequest<D, R>> getKernelsWithMinCount() {
            return Collections.emptyList();
        }

        default boolean killKernelOnRequestFailure() {
            return false;
        }
    }

    /** Keep at least count kernels of kernelKey (made from kernelDesc) for requests described by requestDesc. */
    public static class ReservedCapacityRequest<D, R> {
        public final int count;
        public final D kernelDesc;
        public final String kernelKey;
        public final R requestDesc;
        public final String requestKey;

        public ReservedCapacityRequest(int count, D kernelDesc, String kernelKey, R requestDesc, String requestKey) {
            this.count = count;
            this.kernelDesc = kernelDesc;
            this.kernelKey = kernelKey;
            this.requestDesc = requestDesc;
            this.requestKey = requestKey;
        }
    }

    public static class PoolDump {
        public String name;
        public int globalMaxKernelCount;
        public List<KernelDump> kernels = new ArrayList<>();
        public Map<String, Integer> queuedRequests = new LinkedHashMap<>();
    }

    public static class KernelDump {
        public String kernelId;
        public String key;
        public boolean starting;
        public boolean alive;
        public int runningRequests;
        public long createdTime;
        public long lastUsedTime;
        public SmartLogTail log;
    }

    private class Slot {
        final K kernel;
        final Group group;
        final long createdTime = System.currentTimeMillis();
        long lastUsedTime = createdTime;
        CompletableFuture<Void> started;
        int running;
        boolean gone;

        Slot(K kernel, Group group) {
            this.kernel = kernel;
            this.group = group;
        }

        boolean ready() {
            return !gone && started.isDone() && !started.isCompletedExceptionally() && controller.isAlive(kernel);
        }
    }

    private class Waiter {
        final Function<K, CompletableFuture<Object>> fn;
        final CompletableFuture<Object> result = new CompletableFuture<>();
        final Object request;

        Waiter(Function<K, CompletableFuture<Object>> fn, Object request) {
            this.fn = fn;
            this.request = request;
        }
    }

    private class Group {
        final String key;
        final D desc;
        final List<Slot> slots = new ArrayList<>();
        final Deque<Waiter> queue = new ArrayDeque<>();
        long lastStartFailure;

        Group(String key, D desc) {
            this.key = key;
            this.desc = desc;
        }
    }

    private final KernelController<K, D, R> controller;
    private final String name;
    private final DKULogger logger;
    private final Map<String, Group> groups = new LinkedHashMap<>();
    /** Requests being served. */
    private final List<Waiter> running = new ArrayList<>();
    private final ScheduledExecutorService scheduler;

    public KernelPool(KernelController<K, D, R> controller, String name, DKULogger logger) {
        this.controller = controller;
        this.name = name;
        this.logger = logger;
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "kernel-pool-" + name);
            t.setDaemon(true);
            return t;
        });
        scheduler.scheduleWithFixedDelay(this::maintain, 1, 5, TimeUnit.SECONDS);
    }

    /** Runs fn on a kernel of key kernelKey; the request object only serves for logging. */
    @SuppressWarnings("unchecked")
    public <T> CompletableFuture<T> handle(Function<K, CompletableFuture<T>> fn, D kernelDesc, String kernelKey, Object request) {
        Waiter w = new Waiter(k -> (CompletableFuture<Object>) fn.apply(k), request);
        synchronized (this) {
            group(kernelKey, kernelDesc).queue.add(w);
        }
        Long timeoutNs = controller.getQueuedRequestTimeoutInNs();
        if (timeoutNs != null) {
            scheduler.schedule(() -> {
                boolean removed;
                synchronized (this) {
                    removed = groups.get(kernelKey).queue.remove(w);
                }
                if (removed) {
                    w.result.completeExceptionally(new TimeoutException("No " + kernelKey + " kernel available in time"));
                }
            }, timeoutNs, TimeUnit.NANOSECONDS);
        }
        dispatch();
        return (CompletableFuture<T>) w.result;
    }

    public synchronized PoolDump dump(boolean full) {
        PoolDump d = new PoolDump();
        d.name = name;
        d.globalMaxKernelCount = controller.getGlobalMaxKernelCount();
        for (Group g : groups.values()) {
            d.queuedRequests.put(g.key, g.queue.size());
            for (Slot s : g.slots) {
                KernelDump kd = new KernelDump();
                kd.kernelId = controller.getKernelId(s.kernel);
                kd.key = g.key;
                kd.starting = !s.started.isDone();
                kd.alive = s.ready();
                kd.runningRequests = s.running;
                kd.createdTime = s.createdTime;
                kd.lastUsedTime = s.lastUsedTime;
                if (full) {
                    kd.log = controller.getKernelLog(s.kernel);
                }
                d.kernels.add(kd);
            }
        }
        return d;
    }

    public void killAllKernels(DeathReason reason) {
        List<Slot> all = new ArrayList<>();
        synchronized (this) {
            groups.values().forEach(g -> all.addAll(g.slots));
        }
        all.forEach(s -> kill(s, reason));
    }

    /** Fails every queued request and every request being served. */
    public void killAllRequests() {
        List<Waiter> all = new ArrayList<>();
        synchronized (this) {
            for (Group g : groups.values()) {
                all.addAll(g.queue);
                g.queue.clear();
            }
            all.addAll(running);
        }
        all.forEach(w -> w.result.completeExceptionally(new CancellationException("Request killed")));
    }

    private Group group(String key, D desc) {
        return groups.computeIfAbsent(key, k -> new Group(k, desc));
    }

    private int totalKernels() {
        int n = 0;
        for (Group g : groups.values()) {
            n += g.slots.size();
        }
        return n;
    }

    /** Hands queued requests to free kernels and starts kernels where requests wait. */
    private void dispatch() {
        List<Runnable> toRun = new ArrayList<>();
        synchronized (this) {
            for (Group g : groups.values()) {
                while (!g.queue.isEmpty()) {
                    Slot free = findFree(g);
                    if (free == null) {
                        break;
                    }
                    Waiter w = g.queue.poll();
                    free.running++;
                    running.add(w);
                    toRun.add(() -> runOn(free, w));
                }
                int starting = (int) g.slots.stream().filter(s -> !s.started.isDone()).count();
                if (g.queue.size() > starting && canStartIn(g)) {
                    startSlot(g);
                }
            }
        }
        toRun.forEach(Runnable::run);
    }

    private Slot findFree(Group g) {
        int soft = controller.getSoftMaxParallelRequests(g.desc);
        int hard = controller.getHardMaxParallelRequests(g.desc);
        Slot best = null;
        for (Slot s : g.slots) {
            if (s.ready() && s.running < hard && (best == null || s.running < best.running)) {
                best = s;
            }
        }
        if (best != null && best.running >= soft && canStartIn(g)) {
            return null; // rather start another kernel than overload one
        }
        return best;
    }

    private boolean canStartIn(Group g) {
        Integer max = controller.getMaxKernelCount(g.desc);
        return (max == null || g.slots.size() < max) && totalKernels() < controller.getGlobalMaxKernelCount();
    }

    private void startSlot(Group g) {
        Slot s = new Slot(controller.createKernel(g.desc), g);
        g.slots.add(s);
        logger.info("Starting kernel " + controller.getKernelId(s.kernel) + " in pool " + name + " for " + g.key);
        s.started = controller.startKernel(s.kernel, g.desc);
        s.started.whenComplete((v, t) -> {
            if (t != null) {
                logger.warn("Kernel " + controller.getKernelId(s.kernel) + " failed to start", t);
                Waiter failed;
                synchronized (this) {
                    g.slots.remove(s);
                    s.gone = true;
                    g.lastStartFailure = System.currentTimeMillis();
                    boolean othersUp = g.slots.stream().anyMatch(o -> !o.started.isDone() || o.ready());
                    failed = othersUp ? null : g.queue.poll();
                }
                if (failed != null) {
                    failed.result.completeExceptionally(t);
                }
            }
            dispatch();
        });
    }

    private void runOn(Slot s, Waiter w) {
        CompletableFuture<Object> f;
        try {
            f = w.fn.apply(s.kernel);
        } catch (RuntimeException e) {
            f = CompletableFuture.failedFuture(e);
        }
        f.whenComplete((r, t) -> {
            synchronized (this) {
                s.running--;
                s.lastUsedTime = System.currentTimeMillis();
                running.remove(w);
            }
            if (t != null) {
                logger.warn("Request " + w.request + " failed on kernel " + controller.getKernelId(s.kernel) + ": " + t);
                if (controller.killKernelOnRequestFailure()) {
                    kill(s, DeathReason.REQUEST_FAILURE);
                }
                w.result.completeExceptionally(t);
            } else {
                w.result.complete(r);
            }
            dispatch();
        });
    }

    private void kill(Slot s, DeathReason reason) {
        synchronized (this) {
            if (s.gone) {
                return;
            }
            s.gone = true;
            s.group.slots.remove(s);
        }
        logger.info("Stopping kernel " + controller.getKernelId(s.kernel) + " of pool " + name + " (" + reason + ")");
        s.started.whenComplete((v, t) -> {
            if (t == null) {
                controller.killKernel(s.kernel).whenComplete((v2, t2) -> {
                    if (t2 != null) {
                        logger.warn("Failed to stop kernel " + controller.getKernelId(s.kernel), t2);
                    }
                });
            }
        });
    }

    /** Drops dead kernels, stops idle ones above the minimum, starts kernels up to the minimum. */
    private void maintain() {
        try {
            long now = System.currentTimeMillis();
            Map<Slot, DeathReason> reasons = new LinkedHashMap<>();
            synchronized (this) {
                Map<String, Integer> minCounts = new LinkedHashMap<>();
                for (ReservedCapacityRequest<D, R> rc : controller.getKernelsWithMinCount()) {
                    group(rc.kernelKey, rc.kernelDesc);
                    minCounts.merge(rc.kernelKey, rc.count, Math::max);
                }
                for (Group g : groups.values()) {
                    int min = minCounts.getOrDefault(g.key, 0);
                    int kept = g.slots.size();
                    for (Slot s : g.slots) {
                        if (s.started.isDone() && !s.ready() && s.running == 0) {
                            reasons.put(s, DeathReason.DIED);
                            kept--;
                        }
                    }
                    for (Slot s : g.slots) {
                        if (kept > min && s.ready() && s.running == 0 && g.queue.isEmpty()
                                && now - s.createdTime > controller.getMinimumRetentionTimeSeconds(g.desc) * 1000L
                                && now - s.lastUsedTime > controller.getAutoscaleTimeWindowSeconds(g.desc) * 1000L) {
                            reasons.put(s, DeathReason.IDLE);
                            kept--;
                        }
                    }
                    if (now - g.lastStartFailure > START_RETRY_DELAY_MS) {
                        while (kept < min && canStartIn(g)) {
                            startSlot(g);
                            kept++;
                        }
                    }
                }
            }
            for (Map.Entry<Slot, DeathReason> e : reasons.entrySet()) {
                kill(e.getKey(), e.getValue());
            }
            dispatch();
        } catch (RuntimeException e) {
            logger.error("Kernel pool " + name + " maintenance failed", e);
        }
    }
}
