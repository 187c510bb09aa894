// Stand-in for the platform's git manager with one repository at the config root (created if missing).
package com.daltetra.dip.transactions.git.jgit;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.CommitDef;
import com.daltetra.dip.utils.DKULogger;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;

import java.io.File;
import java.io.IOException;

public class SingleRepositoryGitManager extends JGitManager {
    protected final File repositoryRoot;
    private Git git;

    public SingleRepositoryGitManager(File repositoryRoot) throws IOException {
        this.repositoryRoot = repositoryRoot;
    }

    /** The folder of a project inside the repository; "" is the root. */
    protected String getPath(String projectKey) {
        return projectKey == null ? "" : projectKey;
    }

    protected synchronized Git git() throws IOException {
        if (git == null) {
            if (new File(repositoryRoot, ".git").isDirectory()) {
                git = Git.open(repositoryRoot);
            } else {
                try {
                    logger.info("Creating git repository in " + repositoryRoot);
                    git = Git.init().setDirectory(repositoryRoot).setInitialBranch("master").call();
                } catch (GitAPIException e) {
                    throw new IOException("Cannot create git repository in " + repositoryRoot, e);
                }
            }
        }
        return git;
    }

    @Override
    public SubGit getSubGit(String projectKey) throws IOException {
        return new SubGit(git(), getPath(projectKey));
    }

    @Override
    public void postInit() {
        try {
            git();
        } catch (IOException e) {
            logger.error("Cannot open git repository in " + repositoryRoot, e);
        }
    }

    @Override
    public synchronized String commit(CommitDef def) throws IOException {
        SubGit sub = getSubGit(def.getProjectKey());
        try {
            for (RelFile f : def.changes) {
                String path = sub.path.isEmpty() ? f.getPath() : sub.path + "/" + f.getPath();
                if (new File(repositoryRoot, path).exists()) {
                    sub.git.add().addFilepattern(path).call();
                } else {
                    sub.git.rm().setCached(true).addFilepattern(path).call();
                }
            }
            Status status = sub.git.status().call();
            if (status.getAdded().isEmpty() && status.getChanged().isEmpty() && status.getRemoved().isEmpty()) {
                return null;
            }
            PersonIdent who = new PersonIdent(def.author.name, def.author.email);
            RevCommit c = sub.git.commit().setMessage(def.message == null ? "" : def.message)
                .setAuthor(who).setCommitter(who).setSign(false).call();
            return c.getId().name();
        } catch (GitAPIException e) {
            throw new IOException("Git commit failed: " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized void close() {
        if (git != null) {
            git.close();
            git = null;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.transactions.git");
}
