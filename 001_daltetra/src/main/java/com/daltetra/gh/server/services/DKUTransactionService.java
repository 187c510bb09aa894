/*
 * Stand-alone, closeable transaction service over a config folder, built without Spring and able
 * to switch folders. It wraps one TransactionProvider whose settings come from the constructor or
 * from changeRoot. Transactions are opened for an explicit user context and attached to
 * TransactionContext after checking that none is attached. They are refused once close has
 * released the provider. close and changeRoot both close the current provider, and changeRoot then
 * builds a fresh one on the new root.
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

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

public class DKUTransactionService implements AutoCloseable, TransactionService {

    private File configDir;
    private TransactionProvider provider;

    /**
     * The default root is the config folder under the application base folder, non-exclusive and
     * with git support on.
     */
    public DKUTransactionService() throws IOException {
        configDir = new File(ApplicationConfigurator.getBaseFolderF(), "config");
        provider = new TransactionProvider(configDir, new GHTransactionProviderSettings(false, true, true));
    }

    public DKUTransactionService(boolean gitSupport) throws IOException {
        configDir = new File(ApplicationConfigurator.getBaseFolderF(), "config");
        provider = new TransactionProvider(configDir, new GHTransactionProviderSettings(false, true, gitSupport));
    }

    /**
     * Lets the caller point at any folder instead of the application config folder and choose
     * exclusivity; git support stays on.
     */
    public DKUTransactionService(File anotherRoot, boolean exclusive) throws IOException {
        configDir = anotherRoot;
        provider = new TransactionProvider(configDir, new GHTransactionProviderSettings(exclusive, true, true));
    }

    /**
     * Requires no attached transaction, since the provider behind it is closed before the new one
     * is built; resolve then works against the new root.
     */
    public void changeRoot(File anotherRoot, boolean exclusive, boolean gitSupport) throws IOException {
        TransactionContext.assertNoAttachedTransaction();
        provider.close();
        configDir = anotherRoot;
        provider = new TransactionProvider(anotherRoot, new GHTransactionProviderSettings(exclusive, true, gitSupport));
    }

    /* ********** GENERIC ********** */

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
        // provider is null only after close, so this gives a clear error instead of a
        // NullPointerException.
        if (provider == null) {
            throw new RuntimeException("The DKU transaction provider has been closed");
        }
        RWTransaction rw = provider.beginWrite(usr, committable);
        // The user is set before attaching, and a failure at either step closes the transaction
        // before rethrowing so nothing stays open.
        try {
            ((UserEditable) rw).setUser(usr);
            TransactionContext.attach(rw);
            return rw;
        }
        catch (Throwable t) {
            rw.close();
            throw t;
        }
    }

    public RWTransaction beginWriteAsDSS(boolean committable) {
        // Same as beginWriteAsLoggedInUser, but with the context GHAuthCtx.newNone() returns.
        AuthCtx dss = GHAuthCtx.newNone();
        return beginWriteAsLoggedInUser(dss, committable);
    }

    @Override
    public Transaction beginRead(IsolationLevel isolationLevel, @Nullable String fakeStack) {
        TransactionContext.assertNoAttachedTransaction();
        if (provider == null) {
            throw new RuntimeException("The DKU transaction provider has been closed");
        }
        // Follows the same check-and-attach path as the write method, passing the caller's
        // isolation level and optional fakeStack on to the provider.
        Transaction t = provider.beginRead(isolationLevel, fakeStack);
        TransactionContext.attach(t);
        return t;
    }

    public File resolve(RelFile file) {
        // No FS op is performed on this file; we resolve the location directly.
        return file.resolve(configDir);
    }

    @Override
    public synchronized void close() throws Exception {
        // Synchronized and null-checked, so repeated calls close the provider only once;
        // afterwards the begin methods throw.
        if (provider != null) {
            provider.close();
            provider = null;
        }
    }

    /* ********** GIT ********** */

    @Override
    public JGitManager getGitManager() {
        JGitManager gitManager = null;
        try {
            // A new GHSingleRepositoryGitManager over the current configDir is built on every
            // call, and any failure to build it surfaces as NotImplementedException.
            return (JGitManager) (Object) new GHSingleRepositoryGitManager(configDir);
        } catch (Exception ex) {
            throw new NotImplementedException("unable to setup jGitManager");
        }
    }

    public void performDirectCommit(DSSCommitDef def) {
        throw new NotImplementedException();
    }

    public void flushPendingCommits(String projectKey) {
        throw new NotImplementedException();
    }

    /**
     * Calls straight to the provider and covers the whole cache, whereas invalidateCache below
     * drops a single file.
     */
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
