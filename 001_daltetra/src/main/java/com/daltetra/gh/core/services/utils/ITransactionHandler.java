package com.daltetra.gh.core.services.utils;

import com.daltetra.gh.core.utils.FunctionUtils;

import java.io.IOException;

/**
 * Opens transactions that always start fresh, independent of any caller transaction.
 */
public interface ITransactionHandler
{
    ITransactionScope openNewWriteTransaction();
    ITransactionScope openNewReadTransaction();

    // Runs the work in a new write transaction, committed when the work returns without error
    default void runInNewTransaction(FunctionUtils.RunnableWithIoException work) throws IOException {
        try (ITransactionScope scope = openNewWriteTransaction()) {
            work.run();
            scope.commit();
        }
    }

    // Runs the work in a new read-only transaction
    default void runInNewReadOnlyTransaction(FunctionUtils.RunnableWithIoException work) throws IOException {
        try (ITransactionScope scope = openNewReadTransaction()) {
            work.run();
        }
    }
}
