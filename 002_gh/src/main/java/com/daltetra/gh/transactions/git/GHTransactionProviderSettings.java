/*
 * Builds transaction provider settings whose write-thread count and CRC32 flag come from
 * application parameters, and which create a global commit queue over one git repository.
 */
package com.daltetra.gh.transactions.git;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.fs.FileContentCompressor;
import com.daltetra.dip.transactions.git.CommitQueuesManager;
import com.daltetra.dip.transactions.git.ICommitBehavior;
import com.daltetra.gh.transactions.git.jgit.GHSingleRepositoryGitManager;

import java.io.File;
import java.io.IOException;

public class GHTransactionProviderSettings extends TransactionProvider.TransactionProviderSettings {
    public GHTransactionProviderSettings(
        boolean useMainExclusiveLock,
        boolean forceCacheV1,
        boolean gitSupport,
        File largeFileTempDir,
        FileContentCompressor compressor) {
        // The parent constructor takes the compressor before the temp directory, the reverse of
        // this constructor's order.
        super(useMainExclusiveLock, forceCacheV1, gitSupport, compressor, largeFileTempDir);
        // The second argument is the fallback, so 8 write threads and no CRC32 check apply when
        // unset.
        this.nbWriteThreads =
            DKUApp.getParams().getIntParam("dku.core.fs.nbWriteThreads", 8);
        this.enableCRC32Check =
            DKUApp.getParams().getBoolParam("dku.core.fs.enableCRC32Check", false);
    }

    public GHTransactionProviderSettings(boolean useMainExclusiveLock, boolean forceCacheV1, boolean gitSupport)  throws IOException {
    	// The IOException can only come from the temp-folder lookup, because the delegated
    	// constructor declares none.
    	this(useMainExclusiveLock, forceCacheV1, gitSupport, DSSTempUtils.getTempFolderWithSpecificName("txn", "large-files"), FileContentCompressor.NOOP_COMPRESSOR);
    }

    public CommitQueuesManager buildCommitQueuesManager(File root) throws IOException {
        // Each call builds a fresh git manager rooted at root.
        return new CommitQueuesManager(new CommitQueuesManager.GlobalCommitQueuesBehavior(new GHSingleRepositoryGitManager(root)));
    }

    public ICommitBehavior buildCommitBehavior() {
    	return new GHCommitBehavior();
    }
}
