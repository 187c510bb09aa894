// Stand-in for the platform's lock-free read transaction (IsolationLevel.YOLO).
package com.daltetra.dip.transactions.impl;

import com.daltetra.dip.transactions.TransactionProvider;

/** Reads the files as they are on disk without waiting for a commit in progress. */
public class YOLOTransactionImpl extends ReadTransactionImpl {
    public YOLOTransactionImpl(TransactionProvider provider, long id) {
        super(provider, id, null);
    }
}
