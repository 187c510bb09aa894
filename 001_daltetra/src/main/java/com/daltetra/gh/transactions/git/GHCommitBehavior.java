/*
 * Turns every write transaction into exactly one commit, authored by the acting user and holding
 * all changed files under the given message. The start and end hooks do nothing, so no work
 * happens before or after the commit list is built.
 */
package com.daltetra.gh.transactions.git;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.exceptions.TransactionFailedException;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.CommitDef;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.git.ICommitBehavior;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

public class GHCommitBehavior implements ICommitBehavior {
    private static final DKULogger logger = DKULogger.getLogger("dip.commitbehavior");
    
    /**
     * No setup is needed before commits are listed; this hook is left empty.
     */
    @Override
    public void executeStartCommitTask() {
    }

    @Override
    public List<? extends CommitDef> getCommitList(File root, AuthCtx user, String message, MinimalRWTransaction.TransactionGitCommitPolicy gitCommitPolicy,
            List<RelFile> changes) throws TransactionFailedException {
        // Builds one commit carrying the user, the message and the whole change list. Root and
        // gitCommitPolicy are not read, so every policy yields the same single commit.
        return Lists.newArrayList(new CommitDef(new GitModel.GitAuthor(user), message, changes));
    }
    /**
     * No cleanup follows the commits, so user and message go unused here.
     */
    @Override
    public void executeEndCommitTask(AuthCtx user, String message) {
    }
}
