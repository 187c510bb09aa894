/*
 * Keeps the inherited customAuthSettings in step with the general settings. The constructor loads
 * them once from the application configurator. It then subscribes to "general-settings-changed"
 * events and reads the settings again through the DAO each time one arrives.
 */
package com.daltetra.gh.security.auth;

import com.daltetra.dip.security.custom.CustomUserAuthenticatorDelegator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.gh.server.services.PubSubService;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GHCustomUserAuthenticatorDelegator extends CustomUserAuthenticatorDelegator {
    private static final DKULogger logger = DKULogger.getLogger("dku.auth");

    @Autowired
    public GHCustomUserAuthenticatorDelegator(GeneralSettingsDAO generalSettingsDao, PubSubService pubSubService) {
        customAuthSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().customAuthSettings;

        // The event's contents are ignored and the full settings are read again. If that read
        // fails, the error is logged and the previous customAuthSettings stay in use.
        pubSubService.subscribe("general-settings-changed", (GeneralSettingsChangedEvent event) -> {
            try {
                GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDao.getUnsafeAutoTXN();
                customAuthSettings = generalSettings.customAuthSettings;
            } catch (IOException e) {
                logger.error("Could not reload modified general settings", e);
            }
        });
    }
}
