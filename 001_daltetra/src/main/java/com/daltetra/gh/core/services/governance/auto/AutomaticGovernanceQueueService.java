/*
 * Runs automatic governance on synced project artifacts in the background. Callers enqueue an item
 * through addToQueueWithContext. A single thread, started by the constructor, takes items from an
 * unbounded queue one at a time in arrival order. For each item it attaches a governance context
 * built from the item's action type and owner, then passes the artifacts to the injected
 * governance service.
 */
package com.daltetra.gh.core.services.governance.auto;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.context.GovernActionContext;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;
import com.daltetra.gh.core.models.history.ActionType;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AutomaticGovernanceQueueService implements IAutomaticGovernanceQueueService {

    protected static final DKULogger logger = DKULogger.getLogger("gh.services.auto-governance-queue");

    /***** INJECTED BEANS ****/

    @Autowired
    public IAutomaticGovernanceService automaticGovernanceService;


    /***** QUEUE MANAGEMENT *****/

    private final AutomaticGovernanceQueueHandler queueHandler = new AutomaticGovernanceQueueHandler();
    /**
     * Holds the thread currently consuming the queue; initGovernThread replaces it and is
     * synchronized so that a restart from the uncaught-exception handler cannot interleave with
     * another call.
     */
    private Thread governThread;

    public AutomaticGovernanceQueueService() {
        initGovernThread();
    }

    private synchronized void initGovernThread() {
        if (governThread != null) {
            // Interrupting the previous thread makes its loop end at the next take(), leaving the
            // new thread as the queue's consumer.
            governThread.interrupt();
            governThread = null;
        }
        governThread = new Thread(queueHandler);

        governThread.setUncaughtExceptionHandler((thread, throwable) -> {
            logger.error("Automatic governance service handler thread caught unhandled throwable", throwable);
            // Restarting with the same queueHandler keeps its queue, so items still waiting are
            // processed by the new thread.
            initGovernThread();
        });

        governThread.start();
    }

    /**
     * Keeps the action type and optional owner with the artifacts, because the governance context
     * is attached later on the worker thread, not on the caller's thread.
     */
    public static class DSSProjectArtifactsContainerWithOwnership {
        public DSSProjectArtifactsContainer projectArtifactsContainer;
        public ActionType actionType;
        @Nullable
        public AuthCtx owner;

        DSSProjectArtifactsContainerWithOwnership(DSSProjectArtifactsContainer projectArtifactsContainer, ActionType actionType, @Nullable AuthCtx owner) {
            this.projectArtifactsContainer = projectArtifactsContainer;
            this.actionType = actionType;
            this.owner = owner;
        }
    }

    // Adds the synced project artifacts to the automatic governance handler queue
    @Override
    public void addToQueueWithContext(DSSProjectArtifactsContainer dssProjectArtifactsContainer, ActionType actionType, @Nullable AuthCtx owner) {
        // The queue is unbounded, so add returns at once and the caller never waits for governance
        // to run.
        queueHandler.queue.add(new DSSProjectArtifactsContainerWithOwnership(dssProjectArtifactsContainer, actionType, owner));
    }

    public class AutomaticGovernanceQueueHandler implements Runnable {

        /***** AUTOMATIC GOVERNANCE QUEUE *****/

        // Queued items are handled one at a time, in order, by a dedicated Thread reading this BlockingQueue.
        public final BlockingQueue<DSSProjectArtifactsContainerWithOwnership> queue = new LinkedBlockingQueue<>();

        @SuppressWarnings("Duplicates")
        public void handleQueueEvent(DSSProjectArtifactsContainerWithOwnership projectArtifactsContainerWithOwnership) throws IOException {
            // The context is open only around this one call and is closed by try-with-resources
            // even if the service throws.
            try (GovernActionContext.ContextContainer ignored = GovernActionContext.attachNewContext(projectArtifactsContainerWithOwnership.actionType,
                    projectArtifactsContainerWithOwnership.owner)) {
                automaticGovernanceService.handleAfterSyncAutoGovernance(projectArtifactsContainerWithOwnership.projectArtifactsContainer);
            }
        }

        @Override
        public void run() {
            Thread.currentThread().setName("govern-queue");
            try {
                // The interrupt check only matters between items; an interrupt while waiting
                // surfaces as InterruptedException from take().
                while (!Thread.currentThread().isInterrupted()) {
                    DSSProjectArtifactsContainerWithOwnership container = queue.take();
                    DKULogger.startCurrentCall();
                    logger.debugV("Automatic governance starts on project container=%s", container.projectArtifactsContainer.getDSSProject().getIdentifier());
                    try {
                        handleQueueEvent(container);
                        logger.debugV("Automatic governance succeeded on project container=%s", container.projectArtifactsContainer.getDSSProject().getIdentifier());
                    } catch (Exception e) {
                        logger.error("Automatic governance failed on project container=" + container.projectArtifactsContainer.getDSSProject().getIdentifier(), e);
                    }
                    DKULogger.endCurrentCall();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag cleared by the exception before the thread exits.
                Thread.currentThread().interrupt();
                logger.error("Automatic governance thread interrupted", e);
            }
        }
    }

}
