/*
 * Keeps the SSO user supplier's SSO settings in step with the general settings. They are copied
 * once at construction, then re-read from the DAO on each "general-settings-changed" event.
 */
package com.daltetra.gh.security.sso;

import com.daltetra.dip.security.sso.SSOUserSupplier;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.server.services.PubSubService;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GHSSOUserSupplier extends SSOUserSupplier {

	private static final DKULogger logger = DKULogger.getLogger("dku.auth");

	@Autowired
	public GHSSOUserSupplier(GeneralSettingsDAO gsDAO, PubSubService pubSubService) {
		super();
		this.ssoSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().ssoSettings;
		pubSubService.subscribe("general-settings-changed", (evt) -> {
			try {
				GeneralSettingsDAO.GeneralSettings generalSettings = gsDAO.getUnsafeAutoTXN();
				this.ssoSettings = generalSettings.ssoSettings;
			} catch(IOException e) {
				// A failed reload is only logged, and the previous SSO settings stay in place.
				logger.error("Could not reload modified general settings", e);
			}
		});
	}
}
