// Stand-in for the platform's definition of one git commit of the config folder.
package com.daltetra.dip.transactions.git;

import com.daltetra.dip.transactions.fs.RelFile;

import java.util.ArrayList;
import java.util.List;

public class CommitDef {
    public final GitModel.GitAuthor author;
    public final String message;
    /** Changed files (written or deleted), relative to the config root. */
    public final List<RelFile> changes;

    public CommitDef(GitModel.GitAuthor author, String message, List<RelFile> changes) {
        this.author = author;
        this.message = message;
        this.changes = new ArrayList<>(changes);
    }

    /** The project the commit belongs to, null for the global configuration. */
    public String getProjectKey() {
        return null;
    }
}
