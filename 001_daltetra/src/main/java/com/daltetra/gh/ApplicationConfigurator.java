/*
 * Provides application-wide configuration on top of DKUApp. autoconfigure sets the base folders
 * from environment variables and registers a proxy authenticator backed by getProxySettings.
 * General settings come from the global general-settings.json, read either inside a read
 * transaction or through the DAO's auto-transaction path. The proxy lookup uses the second path,
 * then decrypts a copy of the stored proxy fields when an encryption service is available. Any
 * failure while reading is rethrown as an Error.
 */
package com.daltetra.gh;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.gh.dao.GeneralSettingsDAO;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;

public class ApplicationConfigurator extends DKUApp {
    protected static Logger logger = Logger.getLogger(ApplicationConfigurator.class);
    
    public static void autoconfigure() {
        configureForJava11Up();
        String dipHome = System.getenv("DIP_HOME");
        String installDir = System.getenv("DKUINSTALLDIR");
        // Both variables must be set. Otherwise only the Java 11+ setup runs, and neither a base
        // folder nor a proxy authenticator is registered.
        if (dipHome != null && installDir != null) {
            setBaseFolder(dipHome, installDir);                     
            // A method reference is passed rather than settings, so the settings are not read at
            // registration time.
            ProxyUtils.registerProxyAuthenticator(ApplicationConfigurator::getProxySettings);
        }
    }

    public static boolean isSingleUser() {
        return getParams().getBoolParam("singleUser", false);
    }

    public static GeneralSettingsDAO.GeneralSettings getGeneralSettings() {
        try {
            RelFile f = RelFile.global("general-settings.json");
            TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
            assert(transactionService != null);
            // try-with-resources closes the transaction when the block exits, including on the
            // return below.
            try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
                return (GeneralSettingsDAO.GeneralSettings) t.readObjectDefault(f, GeneralSettingsDAO.GeneralSettings.class);
            }
        } catch (Exception e) {
            // Every failure, checked I/O included, becomes an Error, so callers need not declare
            // or catch exceptions.
            throw new Error(e);
        }
    }

    /**
     * WARNING: Bypass transaction. USE WITH CAUTION !
     * This should only be called when we arbitrarily decide to bypass transaction.
     * Doing this in a transaction context will mess up the transaction data handling.
     */
    public static GeneralSettingsDAO.GeneralSettings getGeneralSettingsUnsafeAutoTXN() {
        try {
            GeneralSettingsDAO bean = SpringUtils.getBean(GeneralSettingsDAO.class);
            // The bean is autowired before use so its dependencies are injected before the read.
            SpringUtils.getInstance().autowire(bean);
            return bean.getUnsafeAutoTXN();
        } catch (IOException e) {
            throw new Error("failed to get general settings", e);
        }
    }

    @Nonnull
    public static ProxySettings getProxySettings() {
        // The encryption service is optional. When it is absent from the Spring context, null is
        // passed and the proxy fields are returned as stored, without decryption.
        PasswordEncryptionService cryptoService = SpringUtils.getInstance().hasBean(PasswordEncryptionService.class) ? SpringUtils.getBean(PasswordEncryptionService.class) : null;
        return getProxySettings(cryptoService);
    }

    @Nonnull
    public static ProxySettings getProxySettings(PasswordEncryptionService cryptoService) {
        try {
            // The deep copy means decryptFields changes only the returned object, not the settings
            // instance the DAO returned.
            ProxySettings proxySettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().proxySettings.deepCopy();

            if (cryptoService != null) {
                proxySettings.decryptFields(cryptoService);
            }
            return proxySettings;
        } catch (Exception e) {
            throw new Error(e);
        }
    }
}
