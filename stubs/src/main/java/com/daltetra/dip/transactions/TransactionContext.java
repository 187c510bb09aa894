// Stand-in for the platform's per-thread holder of the current config transaction.
package com.daltetra.dip.transactions;

import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;

public final class TransactionContext {
    private static final ThreadLocal<Transaction> CURRENT = new ThreadLocal<>();

    private TransactionContext() {
    }

    public static void attach(Transaction t) {
        if (CURRENT.get() != null) {
            throw new IllegalStateException("A transaction is already attached to this thread");
        }
        CURRENT.set(t);
    }

    /** Called by a transaction when it closes; does nothing if another transaction is attached. */
    public static void detach(Transaction t) {
        if (CURRENT.get() == t) {
            CURRENT.remove();
        }
    }

    public static boolean hasAttachedTransaction() {
        return CURRENT.get() != null;
    }

    /** The attached transaction, or null. */
    public static Transaction getAttached() {
        return CURRENT.get();
    }

    public static void assertNoAttachedTransaction() {
        if (CURRENT.get() != null) {
            throw new IllegalStateException("A transaction is already attached to this thread");
        }
    }

    public static void assertAttachedRWTransaction() {
        retrieveWrite();
    }

    public static TransactionRef retrieveRead() {
        Transaction t = CURRENT.get();
        if (t == null) {
            throw new IllegalStateException("No transaction attached to this thread");
        }
        return t;
    }

    public static RWTransactionRef retrieveWrite() {
        TransactionRef t = retrieveRead();
        if (!(t instanceof RWTransactionRef)) {
            throw new IllegalStateException("The transaction attached to this thread is read-only");
        }
        return (RWTransactionRef) t;
    }
}
