/*
 * Supplies Azure AD user lookups with Azure AD and proxy settings taken from the general settings.
 * The Spring-built instance reads both at startup. It then subscribes to
 * "general-settings-changed" to reload them from the DAO and call the inherited onRefreshSettings.
 * The second constructor fixes a given Azure AD configuration and reads the proxy once, with no
 * subscription. getProxySetting uses the current Azure AD settings to choose the proxy.
 */
package com.daltetra.gh.security.azure;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.azure.AzureADSettings;
import com.daltetra.dip.security.azure.AzureADUserSupplier;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.server.services.PubSubService;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GHAzureADUserSupplier extends AzureADUserSupplier {

	private static final DKULogger logger = DKULogger.getLogger("dku.auth");

	private ProxySettings proxySettings;
	
	@Autowired
	public GHAzureADUserSupplier(GeneralSettingsDAO generalSettingsDao, PubSubService pubSubService, PasswordEncryptionService symmetricCryptoService) {
		super(symmetricCryptoService);
		this.azureADSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().azureADSettings;
		this.proxySettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().proxySettings;
		
		pubSubService.subscribe("general-settings-changed", (evt) -> {
			try {
				GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDao.getUnsafeAutoTXN();
				this.azureADSettings = generalSettings.azureADSettings;
				this.proxySettings = generalSettings.proxySettings;
				// Both fields are replaced before onRefreshSettings runs, so it sees the new pair.
				// If the read fails, the old values stay.
				this.onRefreshSettings();
			} catch(IOException e) {
				logger.error("Could not reload modified general settings", e);
			}
		});
	}
	
	public GHAzureADUserSupplier(PasswordEncryptionService symmetricCryptoService, AzureADSettings alternateSettings) {
		super(symmetricCryptoService);
		this.azureADSettings = alternateSettings;
		this.proxySettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().proxySettings;
	}

	public ProxySettings getProxySetting() {
		// With useGlobalProxy off, each call returns a new default ProxySettings instead of the
		// shared global one.
		return azureADSettings.useGlobalProxy ? proxySettings : new ProxySettings();
	}
}
