// Stand-in for the platform's minimal committable transaction and its git commit policy.
package com.daltetra.dip.transactions.ifaces;

import java.io.IOException;

public interface MinimalRWTransaction {
    enum TransactionGitCommitPolicy {
        /** The commit is recorded in the git history of the config folder. */
        COMMIT,
        /** Files are moved into place without git commit (git support off). */
        NO_GIT_COMMIT
    }

    /** Makes the staged writes visible to everyone, then records them in git. */
    void commit(String message) throws IOException;
}
