// Stand-in for the platform's git manager of the config folder.
package com.daltetra.dip.transactions.git;

import java.io.IOException;

public interface IGitManager extends AutoCloseable {
    /** Opens (or creates) the repository once the application is set up. */
    void postInit();

    /** Records the changes of the definition as one commit; returns its id, or null if nothing changed. */
    String commit(CommitDef def) throws IOException;

    @Override
    void close();
}
