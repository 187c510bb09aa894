/*
 * Runs Python request objects on pooled kernels, grouping kernels by a KernelType chosen from the
 * request's exact class. A request enters through executePythonScript or
 * executePythonScriptsSequentially and gets a KernelDesc for its type. It is then handed to the
 * shared KernelPool, whose controller creates, starts and kills GovernPythonExecutionClient
 * kernels on a cached thread pool. Per-type limits, timeouts and retention come from application
 * params, with enum defaults as fallback. Each KernelType keeps a small window of recent timeout
 * outcomes, which executePythonScript feeds and computeEffectiveExecutionTimeoutMs reads to
 * lengthen the timeout when nearly all recent runs timed out.
 */
package com.daltetra.gh.core.services.python_execution;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.kernel.KernelPool;
import com.daltetra.dip.utils.DKUCompletableFuture;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.gh.core.services.python_execution.artifact_action.ArtifactActionScriptRequest;
import com.daltetra.gh.core.services.python_execution.autogovernance_script.AutoGovernanceScriptRequest;
import com.daltetra.gh.core.services.python_execution.instance_action.ActionScriptRequest;
import com.daltetra.gh.core.services.python_execution.logical_hooks.LogicalHookRequest;
import com.daltetra.gh.core.services.python_execution.migration_paths.MigrationPathRequest;
import com.google.common.collect.EvictingQueue;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.stereotype.Service;

@Service
public class PythonExecutionKernelPool implements IPythonExecutionKernelPool {

    /**
     * Default global cap is the sum of every type's default max: five types at 10 each give 50. It
     * is used only when the globalMaxKernelCount param is unset.
     */
    private static int GLOBAL_MAX_KERNEL_COUNT = Stream.of(KernelType.values()).mapToInt(kt -> kt.defaultMaxKernelCount).sum();
    /**
     * Fallback for the queuedRequestTimeoutMs param; it also scales the timeout extension in
     * computeEffectiveExecutionTimeoutMs.
     */
    private static long QUEUED_REQUEST_TIMEOUT_MS = 30_000L;

    /**
     * Threads for kernel init and close and for recording timeout outcomes, so that work runs off
     * the caller's thread.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool(new ThreadFactoryBuilder()
            .setNameFormat("python-execution-kernel-pool-startstop-%d").build());

    /**
     * Every kernel is keyed by a KernelDesc, and the sizing, autoscale and retention values are
     * read from its KernelType on each call, so param changes are picked up without rebuilding the
     * pool.
     */
    private final KernelPool<GovernPythonExecutionClient, KernelDesc, KernelDesc> manager = new KernelPool<>(new KernelPool.KernelController<>() {

        @Nonnull
        @Override
        public GovernPythonExecutionClient createKernel(KernelDesc kernelDesc) {
            return new GovernPythonExecutionClient(kernelDesc.kernelType.kernelTypeId);
        }

        @Nonnull
        @Override
        public CompletableFuture<Void> startKernel(GovernPythonExecutionClient kernel, KernelDesc kernelDesc) {
            // Init runs asynchronously, and the returned future completes once init has finished.
            return DKUCompletableFuture.runAsync(kernel::init, executorService);
        }

        public int getGlobalMaxKernelCount() {
            return KernelType.getGlobalMaxKernelCount();
        }

        @Override
        public int getAutoscaleTimeWindowSeconds(KernelDesc kernelDesc) {
            return kernelDesc.kernelType.getAutoscaleTimeWindowSeconds();
        }

        // Hard and soft limits of 1 mean a kernel never runs two requests at once, so concurrency
        // comes only from having more kernels.
        @Override
        public int getHardMaxParallelRequests(KernelDesc kernelDesc) {
            return 1;
        }

        @Override
        public int getSoftMaxParallelRequests(KernelDesc kernelDesc) {
            return 1;
        }

        @Nonnull
        @Override
        public CompletableFuture<Void> killKernel(GovernPythonExecutionClient kernel) {
            return DKUCompletableFuture.runAsync(kernel::close, executorService);
        }

        @Override
        public boolean isAlive(GovernPythonExecutionClient kernel) {
            // A client whose kernel was never created, or has been released, counts as dead.
            return kernel.getKernel() != null && kernel.getKernel().isAlive();
        }

        @Override
        public String getKernelId(GovernPythonExecutionClient kernel) {
            return kernel.getKernelId();
        }

        public Long getQueuedRequestTimeoutInNs() {
            // Converts ms to ns in long arithmetic: the 30 000 ms default becomes 30 000 000 000
            // ns.
            return KernelType.getQueuedRequestTimeoutMs() * 1000 * 1000;
        }

        @Nonnull
        public Collection<KernelPool.ReservedCapacityRequest<KernelDesc, KernelDesc>> getKernelsWithMinCount() {
            Collection<KernelPool.ReservedCapacityRequest<KernelDesc, KernelDesc>> kernelsWithMinCount = new ArrayList<>();
            for (KernelType kernelType : KernelType.values()) {
                KernelDesc kernelDesc = KernelDesc.build(kernelType);
                kernelsWithMinCount.add(new KernelPool.ReservedCapacityRequest<>(kernelDesc.kernelType.getMinKernelCount(),
                        kernelDesc, kernelDesc.kernelType.name(), kernelDesc, kernelDesc.kernelType.name()));
            }
            return kernelsWithMinCount;
        }

        @Override
        public Integer getMaxKernelCount(KernelDesc kernelDesc) {
            return kernelDesc.kernelType.getMaxKernelCount();
        }

        @Override
        public int getMinimumRetentionTimeSeconds(KernelDesc kernelDesc) {
            return kernelDesc.kernelType.getMinimumRetentionTimeSeconds();
        }

        // A failed request also kills the kernel that ran it.
        public boolean killKernelOnRequestFailure() {
            return true;
        }

        @Nullable
        @Override
        public SmartLogTail getKernelLog(GovernPythonExecutionClient kernel) {
            // Returns null rather than failing when no kernel process exists.
            if (kernel == null || kernel.getKernel() == null) {
                return null;
            }
            return kernel.getKernel().getSmartLogTailBuilder().get();
        }
    }, "python-execution", logger);

    private static final DKULogger logger = DKULogger.getLogger("gh.services.python-execution.kernel-pool");

    @Override
    public <REQ extends PythonExecutionRequest, RESP extends PythonExecutionResponse> RESP executePythonScript(Supplier<REQ> requestSupplier, Class<RESP> responseClass)
            throws IOException {
        // The supplier is called once, on the caller's thread, before the request is handed to the
        // pool.
        final REQ request = requestSupplier.get();
        // Lookup is by the request's runtime class; an unmapped class throws RuntimeException
        // here, before anything is queued.
        final KernelDesc kernelDesc = KernelDesc.build(request.getClass());
        // The timeout is computed inside the lambda, so it reflects the timeout window when the
        // pool runs it. It applies only to the script execution future, not to any wait for a
        // kernel.
        final CompletableFuture<RESP> future = manager
                .handle(
                        handle -> handle.getKernel().<REQ, RESP>executeAsyncIO(request, responseClass)
                                        .orTimeout(kernelDesc.kernelType.computeEffectiveExecutionTimeoutMs(), TimeUnit.MILLISECONDS),
                        kernelDesc,
                        kernelDesc.kernelType.name(),
                        request);
        // Remember whether each execution timed out, to detect potential recursions
        future.whenCompleteAsync((result, throwable) -> kernelDesc.kernelType.timeoutResultForLatestExecutions
                        .add(throwable instanceof TimeoutException), executorService);
        // Every failure becomes an IOException with a user-facing message; the interrupt branch
        // restores the thread's interrupt flag before throwing.
        try {
            return DKUCompletableFuture.collectResponse(future);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Unexpected error (python execution was interrupted). Ask your administrator to investigate.", e);
        } catch (TimeoutException e) {
            throw new IOException("Error while performing the action (timed out). Ask your administrator to investigate.", e);
        } catch (Exception e) {
            throw new IOException("Unexpected error (python request failed exceptionally). Ask your administrator to investigate.", e);
        }

    }

    @Override
    public <REQ extends PythonExecutionRequest, RESP extends PythonExecutionResponse> RESP executePythonScriptsSequentially(Class<REQ> requestClass,
            ExceptionUtils.ThrowingSupplier<REQ, IOException> requestsSupplier,
            Class<RESP> responseClass,
            ExceptionUtils.ThrowingConsumer<RequestResponseData<REQ, RESP>, IOException> postResponseConsumer,
            Object executionLoggingObject) throws IOException {
        // The type comes from the declared requestClass, so every request from the supplier runs
        // on a kernel of that one type.
        final KernelDesc kernelDesc = KernelDesc.build(requestClass);
        // The whole chain runs inside one handle call, so every request in the sequence uses the
        // same kernel. Unlike executePythonScript, no timeout outcome is recorded on this path.
        final CompletableFuture<RESP> future =
                manager.handle(handle -> buildNestedSequentialFuture(
                            null,
                            requestsSupplier,
                            handle,
                            responseClass,
                            kernelDesc.kernelType, postResponseConsumer),
                        kernelDesc,
                        kernelDesc.kernelType.name(),
                        executionLoggingObject);
        try {
            return DKUCompletableFuture.collectResponse(future);
        } catch (UncheckedIOException e) {
            throw e.getCause();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Unexpected error (python execution was interrupted). Ask your administrator to investigate.", e);
        } catch (TimeoutException e) {
            throw new IOException("Error while performing the action (timed out). Ask your administrator to investigate.", e);
        } catch (Exception e) {
            throw new IOException("Unexpected error (python request failed exceptionally). Ask your administrator to investigate.", e);
        }
    }

    /**
     * Pulls one request, runs it with its own timeout, and passes the request and response to
     * postResponseConsumer, then recurses for the next request. A null from the supplier ends the
     * chain. With three requests followed by null, the result is the third response; if the first
     * call already yields null, the result is null.
     */
    private <REQ extends PythonExecutionRequest, RESP extends PythonExecutionResponse>  CompletableFuture<RESP> buildNestedSequentialFuture(
            @Nullable RESP currentResponse,
            ExceptionUtils.ThrowingSupplier<REQ, IOException> requestsSupplier,
            GovernPythonExecutionClient kernelHandle,
            Class<RESP> responseClass,
            KernelType kernelType,
            ExceptionUtils.ThrowingConsumer<RequestResponseData<REQ, RESP>, IOException> postResponseConsumer) {
        REQ request;
        try {
            // The first call happens synchronously inside the pool's handle callback and later
            // calls happen inside thenCompose. A supplier IOException therefore either throws out
            // of the callback or fails the returned future.
            request = requestsSupplier.get();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (request == null) {
            // currentResponse is the last completed response, so the whole chain completes with
            // it.
            return CompletableFuture.completedFuture(currentResponse);
        }
        // Each request gets a freshly computed timeout, so a long sequence has no single overall
        // limit here.
        return kernelHandle.getKernel().<REQ, RESP>executeAsyncIO(request, responseClass)
                .orTimeout(kernelType.computeEffectiveExecutionTimeoutMs(), TimeUnit.MILLISECONDS)
                .thenCompose(newResponse -> {
                    try {
                        // The consumer runs before the next request is pulled, so the supplier can
                        // depend on what the consumer did with the previous response.
                        postResponseConsumer.accept(new RequestResponseData<>(request, newResponse));
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    return buildNestedSequentialFuture(
                            newResponse,
                            requestsSupplier,
                            kernelHandle,
                            responseClass,
                            kernelType, postResponseConsumer);
                });
    }


    @Override
    public KernelPool.PoolDump dump(boolean full) {
        return manager.dump(full);
    }

    @Override
    public void killAllKernels(KernelPool.DeathReason deathReason) {
        manager.killAllKernels(deathReason);
    }

    @Override
    public void killAllRequests() {
        manager.killAllRequests();
    }

    /**
     * Holds per-type kernel policy. Constructor arguments are autoscale window, min count, max
     * count, execution timeout, retention and recursion ratio, in that order, which differs from
     * the field order.
     */
    private enum KernelType {
        MIGRATION_PATH("migration-path", 1, 0, 10, 5_000L, 1_800, 0.90),
        AUTO_GOVERNANCE("auto-governance", 1, 1, 10, 5_000L, 1_800, 0.90),
        ACTION("action", 1, 1, 10, 60_000L, 1_800, 0.90),
        ARTIFACT_ACTION("artifact-action", 1, 1, 10, 60_000L, 1_800, 0.90),
        LOGICAL_HOOK("logical-hook", 1, 1, 10, 5_000L, 1_800, 0.90);

        private final String kernelTypeId;
        private final int defaultAutoscaleTimeWindowSeconds;
        private final int defaultMinCount;
        private final int defaultMaxKernelCount;
        private final long defaultExecutionTimeoutMs;
        private final double defaultPotentialRecursionDetectionRatio;
        private final int defaultMinimumRetentionTimeSeconds;
        /**
         * Sliding window of recent outcomes, where true marks a timeout. Its capacity is the max
         * kernel count read when the enum is initialized, and EvictingQueue drops the oldest entry
         * once full. It is synchronized because completions add to it from executor threads while
         * computeEffectiveExecutionTimeoutMs streams it.
         */
        private final Collection<Boolean> timeoutResultForLatestExecutions;

        KernelType(String kernelTypeId,
                int defaultAutoscaleTimeWindowSeconds,
                int defaultMinCount,
                int defaultMaxKernelCount,
                long defaultExecutionTimeoutMs,
                int defaultMinimumRetentionTimeSeconds,
                double defaultPotentialRecursionDetectionRatio) {
            this.kernelTypeId = kernelTypeId;
            this.defaultAutoscaleTimeWindowSeconds = defaultAutoscaleTimeWindowSeconds;
            this.defaultMinCount = defaultMinCount;
            this.defaultMaxKernelCount = defaultMaxKernelCount;
            this.defaultExecutionTimeoutMs = defaultExecutionTimeoutMs;
            this.defaultPotentialRecursionDetectionRatio = defaultPotentialRecursionDetectionRatio;
            this.defaultMinimumRetentionTimeSeconds = defaultMinimumRetentionTimeSeconds;
            this.timeoutResultForLatestExecutions = Collections.synchronizedCollection(EvictingQueue.create(getMaxKernelCount()));
        }

        private int getAutoscaleTimeWindowSeconds() {
            // Each getter reads its param on every call and falls back to the enum default when
            // the param is unset.
            return DKUApp.getParams().getIntParam(
                    kernelBasedPropertyName("autoscaleTimeWindowSeconds"),
                    defaultAutoscaleTimeWindowSeconds);
        }

        private int getMinKernelCount() {
            return DKUApp.getParams().getIntParam(
                    kernelBasedPropertyName("minKernelCount"),
                    defaultMinCount);
        }

        private int getMaxKernelCount() {
            return DKUApp.getParams().getIntParam(
                    kernelBasedPropertyName("maxKernelCount"),
                    defaultMaxKernelCount);
        }

        private int getMinimumRetentionTimeSeconds() {
            return DKUApp.getParams().getIntParam(
                    kernelBasedPropertyName("minimumRetentionTimeSeconds"),
                    defaultMinimumRetentionTimeSeconds);
        }

        private double getPotentialRecursionDetectionRatio() {
            return DKUApp.getParams().getDoubleParam(
                    kernelBasedPropertyName("potentialRecursionDetectionRatio"),
                    defaultPotentialRecursionDetectionRatio);
        }

        /**
         * For ACTION and maxKernelCount this yields
         * dku.govern.python-execution.action.maxKernelCount.
         */
        private String kernelBasedPropertyName(String propertyName) {
            return "dku.govern.python-execution." + kernelTypeId + "." + propertyName;
        }

        private long computeEffectiveExecutionTimeoutMs() {
            final long queuedRequestTimeoutMs = getQueuedRequestTimeoutMs();
            final int maxKernelCount = getMaxKernelCount();
            final double potentialRecursionDetectionRatio = getPotentialRecursionDetectionRatio();
            // Lookup order is the per-type executionTimeoutMs, then the shared execution-timeout
            // param, then the enum default.
            final long executionTimeoutMs = DKUApp.getParams()
                    .getLongParam(
                            kernelBasedPropertyName("executionTimeoutMs"),
                            DKUApp.getParams().getLongParam(nonKernelBasedPropertyName("execution-timeout"), defaultExecutionTimeoutMs));

            long countOfLatestTimeout = timeoutResultForLatestExecutions.stream().filter(Boolean.TRUE::equals).count();
            long effectiveExecutionTimeoutMs = executionTimeoutMs;
            // Extends the timeout only when the share of timeouts strictly exceeds the ratio. With
            // max 10 and ratio 0.90, 10 timeouts give 1.0 > 0.9, so 5 000 ms becomes 5 000 + 30
            // 000 × 10 = 305 000 ms. With 9 timeouts the share is 0.9, which is not greater, so
            // the timeout stays 5 000.
            if ((double)countOfLatestTimeout / (double)maxKernelCount > potentialRecursionDetectionRatio) {
                effectiveExecutionTimeoutMs += queuedRequestTimeoutMs * maxKernelCount;
                logger.warnV("Detected %d timeouts in the last %d python execution runs exceeding configured ratio of %f, increasing the execution timeout from %d ms to %d ms to prevent potential recursions",
                        countOfLatestTimeout,
                        maxKernelCount,
                        potentialRecursionDetectionRatio,
                        executionTimeoutMs,
                        effectiveExecutionTimeoutMs);
            }
            return effectiveExecutionTimeoutMs;
        }

        /**
         * Static helpers read params shared by all types.
         */
        private static int getGlobalMaxKernelCount() {
            return DKUApp.getParams().getIntParam(
                    nonKernelBasedPropertyName("globalMaxKernelCount"),
                    GLOBAL_MAX_KERNEL_COUNT);
        }

        private static long getQueuedRequestTimeoutMs() {
            return DKUApp.getParams().getLongParam(
                    nonKernelBasedPropertyName("queuedRequestTimeoutMs"),
                    QUEUED_REQUEST_TIMEOUT_MS);
        }

        private static String nonKernelBasedPropertyName(String propertyName) {
            return "dku.govern.python-execution." + propertyName;
        }
    }
    // Describes the kind of kernel a request is executed on
    private static class KernelDesc {
        public final KernelType kernelType;

        private KernelDesc(KernelType kernelType) {
            this.kernelType = kernelType;
        }

        public static KernelDesc build(KernelType kernelType) {
            return new KernelDesc(kernelType);
        }

        /**
         * Map.get matches the exact class, so a subclass of a mapped request class is not found
         * and hits the exception below.
         */
        public static KernelDesc build(Class<? extends PythonExecutionRequest> requestClass) {
            final KernelType kernelType = REQ_TO_TYPE_MAPPING.get(requestClass);
            if (kernelType == null) {
                throw new RuntimeException("Unknown request type: " + requestClass);
            }
            return new KernelDesc(kernelType);
        }

        /**
         * Built once and immutable; each of the five request classes maps to its own KernelType.
         */
        private static final Map<Class<? extends PythonExecutionRequest>, KernelType> REQ_TO_TYPE_MAPPING = Map.ofEntries(
                Map.entry(MigrationPathRequest.class, KernelType.MIGRATION_PATH),
                Map.entry(AutoGovernanceScriptRequest.class, KernelType.AUTO_GOVERNANCE),
                Map.entry(ActionScriptRequest.class, KernelType.ACTION),
                Map.entry(ArtifactActionScriptRequest.class, KernelType.ARTIFACT_ACTION),
                Map.entry(LogicalHookRequest.class, KernelType.LOGICAL_HOOK)
        );
    }
}
