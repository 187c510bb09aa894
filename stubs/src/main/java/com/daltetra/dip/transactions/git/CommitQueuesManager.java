// Stand-in for the platform's commit queues: git commits of one queue run one at a time, in order.
package com.daltetra.dip.transactions.git;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommitQueuesManager implements AutoCloseable {
    /** Chooses the git manager and the queue of each commit. */
    public interface CommitQueuesBehavior {
        IGitManager getGitManager();

        /** Commits with the same key are serialized. */
        String getQueueKey(String projectKey);
    }

    /** A single queue for every project, on one git manager. */
    public static class GlobalCommitQueuesBehavior implements CommitQueuesBehavior {
        private final IGitManager gitManager;

        public GlobalCommitQueuesBehavior(IGitManager gitManager) {
            this.gitManager = gitManager;
        }

        @Override
        public IGitManager getGitManager() {
            return gitManager;
        }

        @Override
        public String getQueueKey(String projectKey) {
            return "global";
        }
    }

    private final CommitQueuesBehavior behavior;
    private final Map<String, Object> queueLocks = new ConcurrentHashMap<>();

    public CommitQueuesManager(CommitQueuesBehavior behavior) {
        this.behavior = behavior;
    }

    public IGitManager getGitManager() {
        return behavior.getGitManager();
    }

    private Object lockOf(String projectKey) {
        return queueLocks.computeIfAbsent(behavior.getQueueKey(projectKey), k -> new Object());
    }

    /** Runs the commit in its queue and returns the commit id (null if nothing changed). */
    public String commit(CommitDef def) throws IOException {
        synchronized (lockOf(def.getProjectKey())) {
            return behavior.getGitManager().commit(def);
        }
    }

    /** Returns once every commit already started in the queue of this project is done. */
    public void flush(String projectKey) {
        synchronized (lockOf(projectKey)) {
            // Commits run synchronously under this lock: holding it means none is in progress.
        }
    }

    @Override
    public void close() {
        behavior.getGitManager().close();
    }
}
