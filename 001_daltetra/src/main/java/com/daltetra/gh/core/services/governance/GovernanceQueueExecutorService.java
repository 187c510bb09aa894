/*
 * Runs automatic governance in the background. A worker thread started in the constructor takes
 * artifact ids one by one off an unbounded blocking queue and calls runAutoGovernance for each.
 * Each call runs under a GovernActionContext rebuilt from the action type and auth context
 * captured when the id was queued, so callers of addToGovernanceQueue need a context attached on
 * their thread. When one item fails, the error is logged and the loop goes on. Any throwable that
 * escapes the thread starts a new thread on the same handler, and the queue it holds.
 */
package com.daltetra.gh.core.services.governance;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.context.GovernActionContext;
import com.daltetra.gh.core.models.history.ActionType;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GovernanceQueueExecutorService implements IGovernanceQueueExecutorService {

    @Autowired
    private IGovernanceCoordinatorService governanceCoordinatorService;
    protected final static DKULogger logger = DKULogger.getLogger("gh.services.auto-governance-queue");

    /**
     * Kept for the life of the service, so items still queued survive a thread restart.
     */
    private final GovernanceQueueExecutorService.AutomaticGovernanceQueueHandler queueHandler;

    private Thread governThread;

    public GovernanceQueueExecutorService() {
        queueHandler = new AutomaticGovernanceQueueHandler();
        initGovernThread();
    }

    /**
     * Interrupts any current thread before starting a new one on the same handler. It is
     * synchronized so that construction and restarts from the exception handler do not interleave.
     */
    private synchronized void initGovernThread() {
        if (governThread != null) {
            governThread.interrupt();
            governThread = null;
        }
        governThread = new Thread(queueHandler);
        // Runs on the dying thread for anything the loop does not catch, such as an Error, and
        // replaces that thread with a new one.
        governThread.setUncaughtExceptionHandler((t, e) -> {
            GovernanceQueueExecutorService.logger.error("Automatic governance service handler thread caught unhandled throwable", e);
            // restart thread
            initGovernThread();
        });
        governThread.start();
    }

    @Override
    public void addToGovernanceQueue(List<String> artifactIds) {
        // A null or empty list is ignored. Each id becomes one item holding the caller's current
        // action type and auth context.
        if (CollectionUtils.isNotEmpty(artifactIds)) {
            artifactIds.forEach(artifactId -> queueHandler.queue.add(new GovernanceQueueItem(GovernActionContext.getContext().actionType, GovernActionContext.getContext().authCtx, artifactId)));
        }
    }

    public class AutomaticGovernanceQueueHandler implements Runnable {
        /**
         * Unbounded, so add never blocks the caller and ids wait here until the worker reaches
         * them.
         */
        private final BlockingQueue<GovernanceQueueItem> queue = new LinkedBlockingQueue<>();

        private void handleQueueEvent(GovernanceQueueItem governanceQueueItem) {
            // The context is attached only for this one run and closed afterwards, so it does not
            // carry over to the next item.
            try (var ignored = GovernActionContext.attachNewContext(governanceQueueItem.actionType, governanceQueueItem.authCtx)) {
                governanceCoordinatorService.runAutoGovernance(governanceQueueItem.daltetraItemArtifactId);
            }
        }

        @Override
        public void run() {
            Thread.currentThread().setName("automatic-governance-queue-handler");
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    // Blocks until an item arrives. An interrupt while waiting leaves the loop
                    // through the InterruptedException handler.
                    GovernanceQueueItem governanceQueueItem = queue.take();
                    DKULogger.startCurrentCall();
                    logger.debugV("Automatic governance starts on artifact `%s`. items left in queue: %s", governanceQueueItem.daltetraItemArtifactId, queue.size());
                    try {
                        handleQueueEvent(governanceQueueItem);
                        logger.debugV("Automatic governance done on artifact '%s'", governanceQueueItem.daltetraItemArtifactId);
                    } catch (Exception e) {
                        logger.error("Automatic governance failed on artifact '" + governanceQueueItem.daltetraItemArtifactId + "'", e);
                    }
                    DKULogger.endCurrentCall();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and lets the thread end. Nothing is thrown, so the
                // thread is not restarted.
                Thread.currentThread().interrupt();
                logger.error("Automatic governance thread interrupted", e);
            }
        }
    }

    /**
     * Snapshot of the enqueuing thread's context, replayed by the worker. authCtx may be null.
     */
    protected static class GovernanceQueueItem {
        public ActionType actionType;
        @Nullable
        public AuthCtx authCtx;
        public String daltetraItemArtifactId;

        public GovernanceQueueItem(ActionType actionType, @Nullable AuthCtx authCtx, String daltetraItemArtifactId) {
            this.actionType = actionType;
            this.authCtx = authCtx;
            this.daltetraItemArtifactId = daltetraItemArtifactId;
        }
    }
}
