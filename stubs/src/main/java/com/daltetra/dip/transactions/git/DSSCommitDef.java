// Stand-in for the platform's commit definition tied to a project key.
package com.daltetra.dip.transactions.git;

import com.daltetra.dip.transactions.fs.RelFile;

import java.util.List;

public class DSSCommitDef extends CommitDef {
    public final String projectKey;

    public DSSCommitDef(String projectKey, GitModel.GitAuthor author, String message, List<RelFile> changes) {
        super(author, message, changes);
        this.projectKey = projectKey;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }
}
