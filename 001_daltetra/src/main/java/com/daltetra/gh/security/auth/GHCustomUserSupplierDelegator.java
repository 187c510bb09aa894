/*
 * Keeps the customAuthSettings field of CustomUserSupplierDelegator current. The field is set from
 * the general settings when the bean is built. It is replaced whenever a
 * "general-settings-changed" event arrives.
 */
package com.daltetra.gh.security.auth;

import com.daltetra.dip.security.custom.CustomUserSupplierDelegator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.gh.server.services.PubSubService;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GHCustomUserSupplierDelegator extends CustomUserSupplierDelegator {
    private static final DKULogger logger = DKULogger.getLogger("dku.auth");

    @Autowired
    public GHCustomUserSupplierDelegator(GeneralSettingsDAO generalSettingsDao, PubSubService pubSubService) {
        customAuthSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().customAuthSettings;

        // Each event triggers a fresh read through the DAO instead of using what the event
        // carries. An IOException is only logged, and the last settings that loaded stay in use.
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
