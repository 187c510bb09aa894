// Stand-in for the platform's transaction service interface (implemented by BackendTransactionService and DKUTransactionService).
package com.daltetra.dip.server.services;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.git.IGitManager;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import javax.annotation.Nullable;

/**
 * Begins transactions on the config store and attaches them to the current thread
 * (TransactionContext). Every begin* asserts that no transaction is attached yet, except
 * retrieveOrBeginRead which joins the attached one.
 */
public interface TransactionService {
    RWTransaction beginWriteForUI(HttpServletRequest req, boolean checkXSRF) throws IOException;

    RWTransaction beginWriteForUI(HttpServletRequest req) throws IOException;

    RWTransaction beginWriteForAPI(HttpServletRequest req) throws IOException, DKUSecurityException;

    RWTransaction beginWriteAsLoggedInUser(AuthCtx usr, boolean committable);

    RWTransaction beginWriteAsDSS(boolean committable);

    Transaction beginRead(IsolationLevel isolationLevel, @Nullable String fakeStack);

    void invalidateCache(RelFile file);

    CachedReadFS getCache();

    IGitManager getGitManager();

    default RWTransaction beginWriteAsLoggedInUser(AuthCtx usr) {
        return beginWriteAsLoggedInUser(usr, true);
    }

    default RWTransaction beginWriteAsDSS() {
        return beginWriteAsDSS(true);
    }

    /** A write transaction as the service itself that can never be committed */
    default RWTransaction beginNonCommittableWriteAsDSS() {
        return beginWriteAsDSS(false);
    }

    default Transaction beginRead() {
        return beginRead(IsolationLevel.READ_COMMITTED, null);
    }

    default Transaction retrieveOrBeginRead() {
        return retrieveOrBeginRead(IsolationLevel.READ_COMMITTED);
    }

    /**
     * Joins the transaction already attached to this thread, or begins a read one. A joined
     * transaction is returned behind a view whose close() does nothing: it stays owned (and closed)
     * by whoever began it.
     */
    default Transaction retrieveOrBeginRead(IsolationLevel isolationLevel) {
        if (!TransactionContext.hasAttachedTransaction()) {
            return beginRead(isolationLevel, null);
        }
        Transaction attached = TransactionContext.getAttached();
        return (Transaction) Proxy.newProxyInstance(Transaction.class.getClassLoader(), new Class<?>[] {Transaction.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("close") && method.getParameterCount() == 0) {
                        return null;
                    }
                    try {
                        return method.invoke(attached, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}
