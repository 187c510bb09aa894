// Stand-in for the platform's future progress: a stack of progress states per running thread.
package com.daltetra.dip.futures;

import java.util.ArrayList;
import java.util.List;

/**
 * The progress of one job. Code running on the job's thread pushes and updates states through the
 * static methods; other threads read a copy through {@link #snapshot()}. Outside a job each thread
 * has its own progress that nobody reads.
 */
public class FutureProgress {
    public final List<FutureProgressState> states = new ArrayList<>();

    private static final ThreadLocal<FutureProgress> current = ThreadLocal.withInitial(FutureProgress::new);

    static void attach(FutureProgress progress) {
        current.set(progress);
    }

    static void detach() {
        current.remove();
    }

    public static AutocloseableFutureProgressState pushAutoCloseableState(String name, long target, FutureProgressState.StateUnit unit) {
        FutureProgress progress = current.get();
        FutureProgressState state = new FutureProgressState(name, target, unit);
        synchronized (progress) {
            progress.states.add(state);
        }
        return new AutocloseableFutureProgressState(progress, state);
    }

    /** Sets the current value of the innermost state of this thread's progress. */
    public static void updateState(long cur) {
        FutureProgress progress = current.get();
        synchronized (progress) {
            if (!progress.states.isEmpty()) {
                progress.states.get(progress.states.size() - 1).cur = cur;
            }
        }
    }

    public synchronized FutureProgress snapshot() {
        FutureProgress copy = new FutureProgress();
        for (FutureProgressState s : states) {
            copy.states.add(s.copy());
        }
        return copy;
    }

    public static class AutocloseableFutureProgressState implements AutoCloseable {
        private final FutureProgress progress;
        private final FutureProgressState state;

        AutocloseableFutureProgressState(FutureProgress progress, FutureProgressState state) {
            this.progress = progress;
            this.state = state;
        }

        public void increment(long amount) {
            synchronized (progress) {
                state.cur += amount;
            }
        }

        /** Pops this state, and any state pushed after it and left open. */
        @Override
        public void close() {
            synchronized (progress) {
                int idx = progress.states.lastIndexOf(state);
                if (idx >= 0) {
                    progress.states.subList(idx, progress.states.size()).clear();
                }
            }
        }
    }
}
