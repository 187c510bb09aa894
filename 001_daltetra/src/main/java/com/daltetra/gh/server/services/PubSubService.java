package com.daltetra.gh.server.services;

import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * In-process publish/subscribe of backend events by name. Listeners run in subscription order; a
 * failing listener is logged and does not stop the others.
 */
@Service
public class PubSubService {
    private final Map<String, List<DSSEventListener<?>>> listeners = new ConcurrentHashMap<>();

    @Autowired
    private TransactionService transactionService;

    /**
     * Events published while a config transaction is open are delivered from this thread once the
     * publishing call has returned, so they never run inside the publisher's transaction.
     */
    private final ExecutorService deferredDispatcher = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "pubsub-dispatcher");
        t.setDaemon(true);
        return t;
    });

    public <E> void subscribe(String eventName, DSSEventListener<E> listener) {
        listeners.computeIfAbsent(eventName, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /**
     * Delivers the event to its listeners now, on the calling thread.
     */
    public void publish(DSSEvent event) {
        dispatch(event);
    }

    /**
     * Delivers the event once the caller's transaction is over: after commit of the current
     * database transaction (never if it rolls back), after the config transaction attached to this
     * thread (on a dispatcher thread), or at once if there is none.
     */
    public void publishAfterTransaction(DSSEvent event) {
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    dispatchAfterConfigTransaction(event);
                }
            });
        } else {
            dispatchAfterConfigTransaction(event);
        }
    }

    private void dispatchAfterConfigTransaction(DSSEvent event) {
        if (TransactionContext.hasAttachedTransaction()) {
            deferredDispatcher.submit(() -> {
                // Read-write transactions run one at a time: opening (and dropping) one waits until
                // the publisher's has committed and closed, so listeners read what it wrote.
                try (RWTransaction ignored = transactionService.beginNonCommittableWriteAsDSS()) {
                    // nothing: only waits for the turn
                }
                dispatch(event);
            });
        } else {
            dispatch(event);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void dispatch(DSSEvent event) {
        List<DSSEventListener<?>> eventListeners = listeners.get(event.getName());
        if (eventListeners == null) {
            return;
        }
        for (DSSEventListener listener : eventListeners) {
            try {
                listener.on(event);
            } catch (Exception e) {
                logger.warn("Listener failed on event " + event.getName(), e);
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.pubsub");
}
