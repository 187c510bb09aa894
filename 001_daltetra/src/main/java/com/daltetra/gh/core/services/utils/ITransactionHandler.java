package com.daltetra.gh.core.services.utils;

/**
 * Opens transactions that always start fresh, independent of any caller transaction.
 */
public interface ITransactionHandler
{
    ITransactionScope openNewWriteTransaction();
    ITransactionScope openNewReadTransaction();
}
