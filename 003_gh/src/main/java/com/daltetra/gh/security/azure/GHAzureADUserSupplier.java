/*
 * Supplies Azure AD user lookups using the general settings, and adds proxy selection to
 * AzureADUserSupplier. The Spring-built instance reads the Azure AD and proxy settings when it is
 * constructed. It then subscribes to "general-settings-changed", so on each change both fields are
 * replaced and onRefreshSettings is called. The second constructor takes Azure AD settings
 * directly and does not subscribe. getProxySetting reads both shared fields to pick the proxy.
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

        // azureADSettings is inherited from AzureADUserSupplier; it and proxySettings are filled
        // here before any change event can overwrite them.
        GeneralSettingsDAO.GeneralSettings settings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();

        this.azureADSettings = settings.azureADSettings;
        this.proxySettings = settings.proxySettings;
        pubSubService.subscribe("general-settings-changed", evt -> {
            try {
                // reload the settings
                GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDao.getUnsafeAutoTXN();
                azureADSettings = generalSettings.azureADSettings;
                proxySettings = generalSettings.proxySettings;
                // Runs after both fields are updated, so the superclass sees the new values; if
                // the reload throws IOException, the previous settings stay in place and the error
                // is only logged.
                onRefreshSettings();
            } catch (IOException e) {
                logger.error("Could not reload modified general settings", e);
            }
        });
    }

    /**
     * Only the proxy comes from the global settings, and with no subscription this instance never
     * picks up later settings changes.
     */
    public GHAzureADUserSupplier(PasswordEncryptionService symmetricCryptoService, AzureADSettings azureADSettings) {
        super(symmetricCryptoService);
        GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        this.azureADSettings = azureADSettings;
        this.proxySettings = generalSettings.proxySettings;
    }

    public ProxySettings getProxySetting() {
        // When useGlobalProxy is false, each call returns a new default ProxySettings instead of
        // the configured global proxy.
        return azureADSettings.useGlobalProxy ? proxySettings : new ProxySettings();
    }
}
