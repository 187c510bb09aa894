/*
 * Configures the transaction provider with uncompressed file content and a temp folder for large
 * files. Commits go through a commit queue manager over one git manager for the whole root. The
 * commit behavior it builds makes one commit per transaction.
 */
package com.daltetra.gh.transactions.git;

import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.fs.FileContentCompressor;
import com.daltetra.dip.transactions.git.CommitQueuesManager;
import com.daltetra.dip.transactions.git.ICommitBehavior;
import com.daltetra.dip.transactions.git.IGitManager;
import com.daltetra.gh.GHTempUtils;
import com.daltetra.gh.transactions.git.jgit.GHSingleRepositoryGitManager;

import java.io.File;
import java.io.IOException;

public class GHTransactionProviderSettings extends TransactionProvider.TransactionProviderSettings {

    public GHTransactionProviderSettings(boolean useMainExclusiveLock, boolean forceCacheV1, boolean gitSupport) throws IOException {
        // The three flags pass through unchanged. Content uses the no-op compressor, and large
        // files go to the temp folder named by "txn" and "large-files".
        super(useMainExclusiveLock, forceCacheV1, gitSupport, FileContentCompressor.NOOP_COMPRESSOR,
                GHTempUtils.getTempFolderWithSpecificName("txn", "large-files"));
    }
    
    @Override
    public CommitQueuesManager buildCommitQueuesManager(File root) throws IOException {
        // Each call makes a new single-repository manager rooted at root, so all projects under it
        // share one repository.
        final IGitManager gitManager = new GHSingleRepositoryGitManager(root);
        // The manager is wrapped in the global queue behavior.
        return new CommitQueuesManager(new CommitQueuesManager.GlobalCommitQueuesBehavior(gitManager));
    }

    @Override
    public ICommitBehavior buildCommitBehavior() {
        return new GHCommitBehavior();
    }

}
