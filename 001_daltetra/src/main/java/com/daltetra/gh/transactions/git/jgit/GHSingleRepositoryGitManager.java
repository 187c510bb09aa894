/*
 * Serves every project from one git repository at the given root, using the parent's commit logic
 * unchanged. Only project path resolution is overridden.
 */
package com.daltetra.gh.transactions.git.jgit;

import com.daltetra.dip.transactions.git.CommitDef;
import com.daltetra.dip.transactions.git.jgit.SingleRepositoryGitManager;

import java.io.File;
import java.io.IOException;

public class GHSingleRepositoryGitManager extends SingleRepositoryGitManager {
    public GHSingleRepositoryGitManager(File repositoryRoot) throws IOException {
        super(repositoryRoot);
    }
    
    @Override
    protected String getPath(String projectKey) {
        // Every project maps to the repository root
        return "";
    }

    @Override
    public String commit(CommitDef def) throws IOException {
        CommitDef commitDef = def;
        return super.commit(commitDef);
    }
}
