// Stand-in for the platform's CompletableFuture helpers: async runs of throwing code, waiting with unwrapped failures.
package com.daltetra.dip.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;

public final class DKUCompletableFuture {
    private DKUCompletableFuture() {
    }

    @FunctionalInterface
    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    /** Runs the code on the executor; the future fails with whatever the code throws */
    public static CompletableFuture<Void> runAsync(ThrowingRunnable r, Executor executor) {
        CompletableFuture<Void> ret = new CompletableFuture<>();
        executor.execute(() -> {
            try {
                r.run();
                ret.complete(null);
            } catch (Throwable t) {
                ret.completeExceptionally(t);
            }
        });
        return ret;
    }

    /**
     * Waits for the future and returns its value. A failure is thrown as itself: timeouts as
     * TimeoutException, unchecked exceptions and errors as they are, IOException wrapped in
     * UncheckedIOException, other checked exceptions in an ExecutionException.
     */
    public static <T> T collectResponse(CompletableFuture<T> future) throws InterruptedException, TimeoutException, ExecutionException {
        try {
            return future.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            while ((cause instanceof CompletionException || cause instanceof ExecutionException) && cause.getCause() != null) {
                cause = cause.getCause();
            }
            if (cause instanceof TimeoutException te) throw te;
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error err) throw err;
            if (cause instanceof IOException ioe) throw new UncheckedIOException(ioe);
            throw new ExecutionException(cause);
        }
    }
}
