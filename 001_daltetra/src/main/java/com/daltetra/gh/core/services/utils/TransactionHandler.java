/*
 * Opens Spring-managed transactions with REQUIRES_NEW propagation, so each one is a new physical
 * transaction, and wraps each in a scope for try-with-resources. Write scopes use READ_COMMITTED
 * and, before beginning, swap the thread's GovernActionContext for a fresh one that carries the
 * same action type and auth context, then stamp its transactionStart when it is unset. Read scopes
 * use REPEATABLE_READ and leave the context alone. Closing a scope rolls back anything not
 * committed, then clears the start it stamped and puts the earlier container back.
 */
package com.daltetra.gh.core.services.utils;

import com.daltetra.gh.core.context.GovernActionContext;
import com.daltetra.gh.core.context.GovernActionContext.ContextContainer;

import java.time.OffsetDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@Service
public class TransactionHandler implements ITransactionHandler
{
    @Autowired
    private PlatformTransactionManager txManager;

    @Override
    public ITransactionScope openNewWriteTransaction() {
        final DefaultTransactionDefinition td = new DefaultTransactionDefinition();
        td.setReadOnly(false);
        td.setIsolationLevel(Isolation.READ_COMMITTED.value());
        td.setPropagationBehavior(Propagation.REQUIRES_NEW.value());
        // forceNewContext is true, so the caller's context is detached and replaced for the life
        // of this scope.
        return new TransactionScopeImpl(txManager, td, true);
    }

    @Override
    public ITransactionScope openNewReadTransaction() {
        final DefaultTransactionDefinition td = new DefaultTransactionDefinition();
        td.setReadOnly(true);
        td.setIsolationLevel(Isolation.REPEATABLE_READ.value());
        td.setPropagationBehavior(Propagation.REQUIRES_NEW.value());
        // forceNewContext is passed as true, but the constructor acts on it only for write
        // definitions, so read scopes never touch the context.
        return new TransactionScopeImpl(txManager, td, true);
    }

    private static class TransactionScopeImpl implements ITransactionScope
    {
        private final TransactionStatus status;
        private final PlatformTransactionManager txManager;
        /**
         * True only when this scope set transactionStart; close() uses it to decide whether to
         * clear that start and restore the previous context.
         */
        private final boolean newTransaction;
        /**
         * The context removed from the thread when the scope opened; null for read scopes.
         */
        private final ContextContainer previousContextContainer;

        public TransactionScopeImpl(
                PlatformTransactionManager txManager,
                TransactionDefinition transactionDefinition,
                boolean forceNewContext) {
            boolean localNewTransaction = false;
            ContextContainer localPreviousContextContainer = null;
            if (!transactionDefinition.isReadOnly()) {
                if (forceNewContext) {
                    localPreviousContextContainer = GovernActionContext.removeContext();
                    GovernActionContext.attachNewContext(localPreviousContextContainer.actionType, localPreviousContextContainer.authCtx);
                }
                final ContextContainer context = GovernActionContext.getContext();
                // A non-null start means the context was already stamped, and this scope then
                // leaves that start in place on close.
                if (context.transactionStart == null) {
                    localNewTransaction = true;
                    context.transactionStart = OffsetDateTime.now();
                }
            }
            this.newTransaction = localNewTransaction;
            this.previousContextContainer = localPreviousContextContainer;
            this.txManager = txManager;
            try {
                status = txManager.getTransaction(transactionDefinition);
            } catch (RuntimeException | Error e) {
                // Undo the context preparation when the transaction cannot begin, as close() does.
                if (localNewTransaction) {
                    final ContextContainer context = GovernActionContext.getContext();
                    context.transactionStart = null;
                    if (localPreviousContextContainer != null) {
                        context.close();
                        GovernActionContext.attachContext(localPreviousContextContainer);
                    }
                }
                throw e;
            }
        }

        @Override
        public void commit() {
            // After commit the status counts as completed, so the following close() skips the
            // rollback.
            txManager.commit(status);
        }

        @Override
        public void close() {
            // A scope closed before commit, such as when the work throws, is rolled back here.
            if (!status.isCompleted()) {
                txManager.rollback(status);
            }
            if (newTransaction) { // only write scopes set newTransaction
                final ContextContainer context = GovernActionContext.getContext();
                context.transactionStart = null;
                // With no previous container only the start is cleared and the current context
                // stays attached.
                if (previousContextContainer != null) {
                    context.close();
                    GovernActionContext.attachContext(previousContextContainer);
                }
            }
        }

    }
}
