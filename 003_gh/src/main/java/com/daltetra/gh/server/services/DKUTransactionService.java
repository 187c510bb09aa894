/*
 * Transaction service that is built directly rather than declared as a Spring bean. It supports
 * reads and writes for a caller-supplied user, while the request-based write methods throw
 * NotImplementedException. It owns a replaceable TransactionProvider and config root: changeRoot
 * swaps both, and close shuts the provider and sets it to null. Being AutoCloseable, it fits
 * try-with-resources, and beginRead and beginWriteAsLoggedInUser check for the closed state before
 * starting.
 */
package com.daltetra.gh.server.services;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.git.DSSCommitDef;
import com.daltetra.dip.transactions.git.jgit.JGitManager;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.UserEditable;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.security.GHAuthCtx;
import com.daltetra.gh.transactions.git.GHTransactionProviderSettings;
import com.daltetra.gh.transactions.git.jgit.GHSingleRepositoryGitManager;
import com.google.common.annotations.VisibleForTesting;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

public class DKUTransactionService implements AutoCloseable, TransactionService {


	/**
	 * Both fields can change after construction, since changeRoot reassigns them and close sets
	 * provider to null.
	 */
	private File configDir;
    private TransactionProvider provider;

	/**
	 * GHTransactionProviderSettings takes exclusive, forceCacheV1 and gitSupport by position, as
	 * the other constructors' parameter names show. The default is non-exclusive, with cache v1
	 * forced and git support on.
	 */
	public DKUTransactionService() throws IOException {
        this.configDir = new File(ApplicationConfigurator.getBaseFolderF(), "config");
        this.provider = new TransactionProvider(configDir, new GHTransactionProviderSettings(false, true, true));
	}

    public DKUTransactionService(boolean gitSupport) throws IOException {
        this.configDir = new File(ApplicationConfigurator.getBaseFolderF(), "config");
        this.provider = new TransactionProvider(configDir, new GHTransactionProviderSettings(false, true, gitSupport));
    }

    /**
     * Points the service at an arbitrary root folder instead of the config folder under the base
     * folder.
     */
    public DKUTransactionService(File anotherRoot, boolean exclusive) throws IOException {
	    this.configDir = anotherRoot;
	    this.provider = new TransactionProvider(configDir, new GHTransactionProviderSettings(exclusive, true, true));
	}

    /** For tests only **/
    @VisibleForTesting
    public DKUTransactionService(boolean gitSupport, boolean forceCacheV1) throws IOException {
        this.configDir = new File(ApplicationConfigurator.getBaseFolderF(), "config");
        this.provider = new TransactionProvider(configDir, new GHTransactionProviderSettings(false, forceCacheV1, gitSupport));
    }

    /**
     * Requires that no transaction is attached to the thread. It then closes the old provider
     * before opening one on the new root, so transactions started afterwards use the new folder.
     */
    public void changeRoot(File anotherRoot, boolean exclusive, boolean gitSupport) throws IOException {
        TransactionContext.assertNoAttachedTransaction();
        provider.close();
        this.configDir = anotherRoot;
        this.provider = new TransactionProvider(anotherRoot, new GHTransactionProviderSettings(exclusive, true, gitSupport));
    }

    @Override
    public RWTransaction beginWriteForUI(HttpServletRequest req, boolean checkXSRF) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public RWTransaction beginWriteForUI(HttpServletRequest req) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public RWTransaction beginWriteForAPI(HttpServletRequest req) throws IOException {
        throw new NotImplementedException();
    }

    public RWTransaction beginWriteForTicket(HttpServletRequest req) throws IOException {
        throw new NotImplementedException();
    }

    public RWTransaction beginWriteAsLoggedInUser(AuthCtx usr, boolean committable) {
        assert usr != null : "User cannot be null";
        TransactionContext.assertNoAttachedTransaction();

        // A null provider means close has already run, and this gives a clear error instead of a
        // NullPointerException.
        if (provider == null) {
            throw new RuntimeException("The DKU transaction provider has been closed");
        }

        final RWTransaction rw = provider.beginWrite(usr, committable);

        // Same order as the backend service: the user is set, then the transaction is attached,
        // and it is closed on failure.
        try {
            ((UserEditable) rw).setUser(usr);
            TransactionContext.attach(rw);
        } catch (Throwable t) {
            rw.close();
            throw t;
        }
        return rw;
    }

    public RWTransaction beginWriteAsDSS(boolean committable) {
        // Writes with a GHAuthCtx.newNone() context as the user.
        AuthCtx dss = GHAuthCtx.newNone();
        return beginWriteAsLoggedInUser(dss, committable);
    }

    @Override
	public Transaction beginRead(IsolationLevel isolationLevel, @Nullable String fakeStack) {
        TransactionContext.assertNoAttachedTransaction();

        if (provider == null) {
            throw new RuntimeException("The DKU transaction provider has been closed");
        }

        final Transaction t = provider.beginRead(isolationLevel, fakeStack);
        TransactionContext.attach(t);
        return t;
	}

    public File resolve(RelFile file) {
		return file.resolve(this.configDir);
	}

    @Override
	public synchronized void close() throws Exception {
        if (provider != null) {
            provider.close();
            provider = null;
		}
	}

    @Override
    public JGitManager getGitManager() {
        try {
            // Builds a new GHSingleRepositoryGitManager on the current config folder at each call
            // rather than taking one from the provider. Any failure is rethrown as
            // NotImplementedException without the original exception attached.
            return new GHSingleRepositoryGitManager(configDir);
        } catch (Exception ex) {
            throw new NotImplementedException("unable to setup jGitManager");
        }
    }

    public void performDirectCommit(DSSCommitDef def) throws IOException {
        provider.performDirectCommit(def);
    }

    public void flushPendingCommits(String projectKey) throws IOException {
        provider.flushPendingCommits(projectKey);
    }


    public void clearCache() {
        provider.clearCache();
    }

    @Override
    public void invalidateCache(RelFile file) {
        provider.invalidateCache(file);
    }

    @Override
    public CachedReadFS getCache() {
	    return provider.getCache();
    }
}
