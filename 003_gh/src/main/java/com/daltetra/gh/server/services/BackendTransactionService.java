/*
 * Spring-managed transaction service for the backend. It owns one TransactionProvider rooted at
 * the config folder under the base folder, and opens read or write transactions from it that are
 * bound to the calling thread through TransactionContext. Write transactions are tagged with a
 * user taken from a UI session, an API ticket or key, a ticket alone, or an auth context the
 * caller supplies. Every begin method asserts that the thread has no transaction attached yet, so
 * calls must not nest. Cache, git and commit operations delegate to the provider.
 */
package com.daltetra.gh.server.services;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.SlowBackendCodeContext;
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
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.transactions.ifaces.UserEditable;
import com.daltetra.dip.transactions.impl.YOLOTransactionImpl;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dip.utils.SlowCodeReporter;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.security.GHAuthCtx;
import com.daltetra.gh.security.auth.MetaAuthService;
import com.daltetra.gh.security.auth.UIAuthService;
import com.daltetra.gh.transactions.git.GHTransactionProviderSettings;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BackendTransactionService implements TransactionService {

    @Autowired
    private SpringUtils si;
    @Autowired
    private UIAuthService authService;
    @Autowired
    private TicketAuthService ticketAuthService;
    @Autowired
    private MetaAuthService metaAuthService;

    /**
     * Created once in the constructor and never reassigned, so every transaction from this service
     * shares its cache and git manager.
     */
    private TransactionProvider provider;
    private final File configDir;

    public static final String[] DKU_CONFIG_COMMON_FILES = new String[]{
        "public-apikeys.json", "personal-apikeys.json", "users.json",
        "general-settings.json", "users.json", "internal-apikeys.json",
        "configkey.json"
    };


    /**
     * The provider is built in the constructor, so it exists before injection and postConstruct
     * run. The settings flags sit in the same positions as the exclusive, forceCacheV1 and
     * gitSupport arguments used in DKUTransactionService, which gives exclusive access with git
     * support here.
     */
    public BackendTransactionService() throws IOException {
        logger.info("Instantiating backend transaction service");
        configDir = new File(ApplicationConfigurator.getBaseFolderF(), "config");
        this.provider = new TransactionProvider(configDir, new GHTransactionProviderSettings(true, false, true));
        provider.registerMetrics("dku.transactions.fs.cache", DSSMetrics.registry());
        logger.info("Backend transaction service created");
        // The handler runs when slow code is detected. It reports only when the current thread has
        // a transaction attached and that transaction is not a YOLOTransactionImpl. The
        // slowCodeReporter field initializer has already run before this constructor body, so the
        // lambda can use it.
        PerfUtils.registerSlowCodeHandler(() -> {
            if (TransactionContext.hasAttachedTransaction()) {
                TransactionRef t = TransactionContext.retrieveRead();
                if (!(t instanceof YOLOTransactionImpl)) {
                    SlowBackendCodeContext context = SlowBackendCodeContext.capture(t);
                    slowCodeReporter.report(context);
                }
            }
        });
    }

    @PostConstruct
    public void postConstruct() {
        logger.info("Init backend transaction service");
        // Relies on the Spring helper singleton being set up. With assertions disabled, a missing
        // instance surfaces as a NullPointerException on the next line.
        assert SpringUtils.getInstance() != null;
        assert provider != null;
        SpringUtils.getInstance().registerSingletonBean(DebugTransactionRegistry.class, provider.getDebugRegistry());

        // Git manager initialization happens here, after the debug registry has been published as
        // a bean.
        provider.getGitManager().postInit();
        logger.info("Done init backend transaction service");
    }

    /**
     * Gives an RWTransaction for work if the user calling the API is authorized
     * Used for API calls from the UI that require a user to be logged-in.
     * Note that when reading an HTTP call, it will by default check the XSRF token.
     **/
    @Override
    public RWTransaction beginWriteForUI(HttpServletRequest req, boolean checkXSRF) throws IOException {
        // The transaction is attached before the user is resolved, so the authentication lookup
        // runs while it is on the thread. If authentication throws, the catch closes the
        // transaction before rethrowing.
        TransactionContext.assertNoAttachedTransaction();
        final RWTransaction rw = provider.beginWrite(null);
        try {
            TransactionContext.attach(rw);
            final AuthCtx usr;
            // Passing false for checkXSRF selects the lookup variant that skips the XSRF token
            // check. The one-argument overload always passes true.
            if (checkXSRF) {
                usr = authService.getMandatoryUser(req);
            } else {
                usr = authService.getMandatoryUserNoXSRF(req);
            }
            ((UserEditable) rw).setUser(usr);
            return rw;
        } catch (Throwable t) {
            rw.close();
            throw t;
        }
    }

    @Override
    public RWTransaction beginWriteForUI(HttpServletRequest req) throws IOException {
        return beginWriteForUI(req, true);
    }

    /**
     * Same as the main beginWrite(User, committable) method but attached to TransactionContext
     */
    public RWTransaction beginWriteAsLoggedInUser(AuthCtx usr, boolean committable) {
        // Here the user is known up front, so it is set before attaching. If attaching fails, the
        // transaction is closed and the error rethrown.
        assert usr != null : "User cannot be null";
        TransactionContext.assertNoAttachedTransaction();

        final RWTransaction rw = provider.beginWrite(usr, committable);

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
        // Runs the write with a GHAuthCtx.newNone() context as its user instead of one derived
        // from a request.
        final AuthCtx dss = GHAuthCtx.newNone();
        return beginWriteAsLoggedInUser(dss, committable);
    }

    @Override
    public RWTransaction beginWriteForAPI(HttpServletRequest req) throws IOException, DKUSecurityException {
        TransactionContext.assertNoAttachedTransaction();
        final RWTransaction rw = provider.beginWrite(null);
        try {
            TransactionContext.attach(rw);
            // The meta auth service takes the user from the request's ticket or key.
            // beginWriteForTicket below accepts only ticket authentication.
            final AuthCtx authCtx = metaAuthService.getTicketOrKey(req);
            assert authCtx != null;
            ((UserEditable) rw).setUser(authCtx);
            return rw;
        } catch (Throwable t) {
            rw.close();
            throw t;
        }
    }

    public RWTransaction beginWriteForTicket(HttpServletRequest req) throws IOException, DKUSecurityException {
        TransactionContext.assertNoAttachedTransaction();
        final RWTransaction rw = provider.beginWrite(null);
        try {
            TransactionContext.attach(rw);
            final AuthCtx authCtx = ticketAuthService.getMandTicketAuthCtx(req);
            assert authCtx != null;
            ((UserEditable) rw).setUser(authCtx);
            return rw;
        } catch (Throwable t) {
            rw.close();
            throw t;
        }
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

    @Override
    public Transaction beginRead(IsolationLevel isolationLevel, @Nullable String fakeStack) {
        // Unlike the write variants, this checks and attaches no user. fakeStack may be null and
        // is handed to the provider as is.
        TransactionContext.assertNoAttachedTransaction();

        final Transaction t = provider.beginRead(isolationLevel, fakeStack);
        TransactionContext.attach(t);
        return t;
    }

    public File resolve(RelFile file) {
        // Resolves a config-relative path against the same folder the provider was built on.
        return file.resolve(configDir);
    }

    @Override
    public IGitManager getGitManager() {
        return provider.getGitManager();
    }

    public void performDirectCommit(DSSCommitDef def) throws IOException {
        provider.performDirectCommit(def);
    }

    public void flushPendingCommits(String projectKey) throws IOException {
        provider.flushPendingCommits(projectKey);
    }

    private static DKULogger logger =
            DKULogger.getLogger("dku.transactions.service");

	/**
	 * Shared by all slow code reports from this service, with event logging turned on.
	 */
	private final SlowCodeReporter slowCodeReporter = new SlowCodeReporter().withEventLogging();


}
