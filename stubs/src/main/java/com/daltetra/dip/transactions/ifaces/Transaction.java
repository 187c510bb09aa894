// Stand-in for the platform's config transaction handle (closed with try-with-resources).
package com.daltetra.dip.transactions.ifaces;

public interface Transaction extends TransactionRef, AutoCloseable {
    long getId();

    /** Ends the transaction, detaches it from the thread and drops uncommitted writes. */
    @Override
    void close();
}
