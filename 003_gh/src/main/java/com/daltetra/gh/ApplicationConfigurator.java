/*
 * Supplies static configuration lookups for the server process. autoconfigure sets the base folder
 * from two environment variables and registers a proxy authenticator that calls back into
 * getProxySettings. General settings are read either through a read transaction on a global JSON
 * file or through the settings DAO bean. Proxy settings are taken from the DAO result via deepCopy
 * and are decrypted only when an encryption bean is registered. Failures are rethrown as Error.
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
        ensureCorrectJavaVersionForDev();
        String dipHome = System.getenv("DIP_HOME");
        String installDir = System.getenv("DKUINSTALLDIR");
        // When either variable is unset, neither the base folder nor the proxy authenticator is
        // set up, and the method returns without any error.
        if (dipHome != null && installDir != null) {
	        setBaseFolder(dipHome, installDir);
	        ProxyUtils.registerProxyAuthenticator(ApplicationConfigurator::getProxySettings);
		}
    }

	public static boolean isSingleUser() {
		return getParams().getBoolParam("singleUser", false);
	}

	public static GeneralSettingsDAO.GeneralSettings getGeneralSettings() {
		// Any exception from the bean lookup, the transaction or the read is wrapped in an
		// unchecked Error, so callers need no checked handling.
		try {
			RelFile f = RelFile.global("general-settings.json");
			TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
			assert transactionService != null;
			try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
				return t.readObjectDefault(f, GeneralSettingsDAO.GeneralSettings.class);
			}
		} catch (Exception e) {
			throw new Error(e);
		}
	}

	public static GeneralSettingsDAO.GeneralSettings getGeneralSettingsUnsafeAutoTXN() {
		try {
			GeneralSettingsDAO bean = SpringUtils.getBean(GeneralSettingsDAO.class);
			SpringUtils.getInstance().autowire(bean);
			return bean.getUnsafeAutoTXN();
		} catch (IOException e) {
			throw new Error("failed to get general settings", e);
		}
	}

	@Nonnull
    public static ProxySettings getProxySettings() {
	    // Without a registered encryption bean, null is passed on and the proxy fields are
	    // returned without decryption.
	    PasswordEncryptionService cryptoService = SpringUtils.getInstance().hasBean(PasswordEncryptionService.class) ? SpringUtils.getBean(PasswordEncryptionService.class) : null;
        return getProxySettings(cryptoService);
    }

    @Nonnull
    public static ProxySettings getProxySettings(PasswordEncryptionService cryptoService) {
        try {
            ProxySettings proxySettings = getGeneralSettingsUnsafeAutoTXN().proxySettings.deepCopy();
            if (cryptoService != null) {
                proxySettings.decryptFields(cryptoService);
            }
            return proxySettings;
        } catch (Exception e) {
            throw new Error(e);
        }
    }

	public enum DSSNodeType {
		GOVERN
	}

	public static DSSNodeType getNodeType() {
		// Always GOVERN, the enum's only constant.
		return DSSNodeType.GOVERN;
	}
}
