// Stand-in for the platform's JGit-based git manager of the config folder.
package com.daltetra.dip.transactions.git.jgit;

import com.daltetra.dip.transactions.git.IGitManager;

import org.eclipse.jgit.api.Git;

import java.io.IOException;

public abstract class JGitManager implements IGitManager {
    /** The repository holding a project's files, and the folder of the project inside it ("" = repository root). */
    public static class SubGit {
        public final Git git;
        public final String path;

        public SubGit(Git git, String path) {
            this.git = git;
            this.path = path;
        }
    }

    public abstract SubGit getSubGit(String projectKey) throws IOException;
}
