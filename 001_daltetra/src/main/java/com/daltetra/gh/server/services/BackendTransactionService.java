/*
 * Spring service that opens config transactions for the backend over the config folder under the
 * application base folder. One TransactionProvider, built in the constructor, does the real work.
 * Each begin method first checks that no transaction is already attached, then attaches the new
 * one to TransactionContext. Write transactions also get the user they run as, taken from a UI
 * session, an API ticket or key, a ticket alone, or a given context. Cache and git calls pass
 * straight to the provider, and postConstruct finishes set-up once Spring has built the bean.
 */
package com.daltetra.gh.server.services;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.DebugTransactionRegistry;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.git.DSSCommitDef;
import com.daltetra.dip.transactions.git.IGitManager;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.UserEditable;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.security.GHAuthCtx;
import com.daltetra.gh.security.auth.MetaAuthService;
import com.daltetra.gh.security.auth.UIAuthService;
import com.daltetra.gh.transactions.git.GHTransactionProviderSettings;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BackendTransactionService implements TransactionService {
    /**
     * Injecting SpringUtils makes Spring create that bean before this service, which postConstruct
     * depends on when it calls SpringUtils.getInstance().
     */
    @Autowired
    private SpringUtils unused;

    @Autowired
    private UIAuthService authService;
    
    @Autowired
    private TicketAuthService ticketAuthService;

    @Autowired
    private MetaAuthService metaAuthService;
    
    private TransactionProvider provider;

    private final File configDir;

    /**
     * The provider and its metrics are set up here, before any injection, so provider is non-null
     * by the time postConstruct runs; the first and third settings flags sit where
     * DKUTransactionService passes exclusive and gitSupport.
     */
    public BackendTransactionService() throws IOException {
        logger.info("Instantiating backend transaction service");

        configDir = new File(ApplicationConfigurator.getBaseFolderF(), "config");
        provider = new TransactionProvider(configDir, new GHTransactionProviderSettings(true, false, true));
        provider.registerMetrics("dku.transactions.fs.cache", DSSMetrics.registry());

        logger.info("Backend transaction service created");
    }

    @PostConstruct
    public void postConstruct() {
        logger.info("Init backend transaction service");
        assert SpringUtils.getInstance() != null;
        assert provider != null;
        SpringUtils.getInstance().registerSingletonBean(DebugTransactionRegistry.class, provider.getDebugRegistry());
        provider.getGitManager().postInit();
        logger.info("Done init backend transaction service");
    }

    public static final String[] DKU_CONFIG_COMMON_FILES = {
        "public-apikeys.json",
        "personal-apikeys.json",
        "users.json",
        "general-settings.json",
        "users.json",
        "internal-apikeys.json",
        "configkey.json",
    };

    /* ********** GENERIC ********** */

    @Override
    public RWTransaction beginWriteForUI(HttpServletRequest req, boolean checkXSRF) throws IOException {
        // Beginning with a null user and attaching first means the user lookup below already runs
        // with this transaction attached; the user is set on it afterwards.
        TransactionContext.assertNoAttachedTransaction();
        RWTransaction rw = provider.beginWrite(null);
        try {
            TransactionContext.attach(rw);
            AuthCtx usr;
            // checkXSRF picks between the two user lookups, and the one-argument overload always
            // passes true.
            if (checkXSRF) {
                usr = authService.getMandatoryUser(req);
            }
            else {
                usr = authService.getMandatoryUserNoXSRF(req);
            }
            ((UserEditable) rw).setUser(usr);
            return rw;
        }
        catch (Throwable t) {
            // Any failure, such as a missing user, closes the transaction before rethrowing so it
            // is not left open; rethrowing Throwable compiles because Java's precise rethrow
            // limits it to what the try block can throw.
            rw.close();
            throw t;
        }
    }
    
    @Override
    public RWTransaction beginWriteForUI(HttpServletRequest req) throws IOException {
        return beginWriteForUI(req, true);
    }

    /**
     * Unlike the request-based methods, the user is known up front, so it goes to the provider
     * along with the committable flag and is set before the transaction is attached.
     */
    public RWTransaction beginWriteAsLoggedInUser(AuthCtx usr, boolean committable) {
        assert usr != null : "User cannot be null";
        TransactionContext.assertNoAttachedTransaction();
        RWTransaction rw = provider.beginWrite(usr, committable);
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
        // Uses the context GHAuthCtx.newNone() returns in place of a request user.
        AuthCtx dss = GHAuthCtx.newNone();
        return beginWriteAsLoggedInUser(dss, committable);
    }

    @Override
    public RWTransaction beginWriteForAPI(HttpServletRequest req) throws IOException, DKUSecurityException {
        TransactionContext.assertNoAttachedTransaction();
        RWTransaction rw = provider.beginWrite(null);
        try {
            TransactionContext.attach(rw);
            // getTicketOrKey resolves the caller from either an API ticket or an API key, whereas
            // beginWriteForTicket below accepts a ticket only.
            AuthCtx authCtx = metaAuthService.getTicketOrKey(req);
            assert authCtx != null;
            ((UserEditable) rw).setUser(authCtx);
            return rw;
        }
        catch (Throwable t) {
            rw.close();
            throw t;
        }
    }
    
    public RWTransaction beginWriteForTicket(HttpServletRequest req) throws IOException, DKUSecurityException {
    	TransactionContext.assertNoAttachedTransaction();
        RWTransaction rw = provider.beginWrite(null);
        try {
            TransactionContext.attach(rw);
            AuthCtx authCtx = ticketAuthService.getMandTicketAuthCtx(req);
            assert authCtx != null;
            ((UserEditable) rw).setUser(authCtx);
            return rw;
        }
        catch (Throwable t) {
            rw.close();
            throw t;
        }
    }

    /**
     * Clears the whole provider cache, whereas invalidateCache drops a single file.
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

    @Override
    public Transaction beginRead(IsolationLevel isolationLevel, @Nullable String fakeStack) {
        TransactionContext.assertNoAttachedTransaction();
        Transaction t = provider.beginRead(isolationLevel, fakeStack);
        TransactionContext.attach(t);
        return t;
    }


    /**
     * Pure path computation against configDir, so the returned file need not exist.
     */
    public File resolve(RelFile file) {
        // No FS op is performed on this file; we resolve the location directly.
        return file.resolve(configDir);
    }

    /* ********** GIT ********** */

    @Override
    public IGitManager getGitManager() {
        return provider.getGitManager();
    }

    public void performDirectCommit(DSSCommitDef def) throws IOException {
        provider.performDirectCommit(def);
    }

    /**
     * Flushes the pending commits for the given project key through the provider.
     */
    public void flushPendingCommits(String projectKey) throws IOException {
        provider.flushPendingCommits(projectKey);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.transactions.service");
}
