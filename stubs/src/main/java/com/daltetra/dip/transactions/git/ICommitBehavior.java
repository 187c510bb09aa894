// Stand-in for the platform's hook that turns a transaction commit into git commits.
package com.daltetra.dip.transactions.git;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.exceptions.TransactionFailedException;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;

import java.io.File;
import java.util.List;

public interface ICommitBehavior {
    void executeStartCommitTask();

    List<? extends CommitDef> getCommitList(File root, AuthCtx user, String message,
            MinimalRWTransaction.TransactionGitCommitPolicy gitCommitPolicy, List<RelFile> changes) throws TransactionFailedException;

    void executeEndCommitTask(AuthCtx user, String message);
}
