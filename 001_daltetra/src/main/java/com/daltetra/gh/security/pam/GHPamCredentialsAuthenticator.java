/*
 * Gives the PAM credential authenticator its PAM settings from the general settings. They are read
 * once when Spring builds the bean and replaced from the DAO on each "general-settings-changed"
 * event.
 */
package com.daltetra.gh.security.pam;

import com.daltetra.dip.security.pam.PAMService;
import com.daltetra.dip.security.pam.PamCredentialsAuthenticator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.server.services.PubSubService;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GHPamCredentialsAuthenticator extends PamCredentialsAuthenticator {

	private static final DKULogger logger = DKULogger.getLogger("dku.auth");

	@Autowired
	public GHPamCredentialsAuthenticator(PAMService pamService,
			GeneralSettingsDAO gsDAO, PubSubService pubSubService) {
		super(pamService);

		this.pamSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().pamSettings;

		pubSubService.subscribe("general-settings-changed", (evt) -> {
			try {
				GeneralSettingsDAO.GeneralSettings generalSettings = gsDAO.getUnsafeAutoTXN();
				this.pamSettings = generalSettings.pamSettings;
			} catch(IOException e) {
				// If the reload throws IOException, only an error is logged and the earlier PAM
				// settings remain.
				logger.error("Could not reload modified general settings", e);
			}
		});
	}
}
