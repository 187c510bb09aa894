/*
 * Gives the LDAP credential authenticator its LDAP settings from the general settings. The
 * constructor passes the connection factory and license service to the parent and copies the
 * current LDAP settings. It then subscribes to "general-settings-changed", so each later change
 * replaces them with a fresh read from the DAO.
 */
package com.daltetra.gh.security.ldap;

import com.daltetra.dip.security.ldap.LDAPConnectionFactory;
import com.daltetra.dip.security.ldap.LdapCredentialsAuthenticatorAndSupplier;
import com.daltetra.dip.server.services.licensing.DkuLicenseEnforcementService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.server.services.PubSubService;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GHLdapCredentialsAuthenticatorAndSupplier extends LdapCredentialsAuthenticatorAndSupplier {

	private static final DKULogger logger = DKULogger.getLogger("dku.auth");

	@Autowired
	public GHLdapCredentialsAuthenticatorAndSupplier(LDAPConnectionFactory ldapConnectionFactory, DkuLicenseEnforcementService licenseEnforcementService,
			GeneralSettingsDAO generalSettingsDao, PubSubService pubSubService
		) {
		super(ldapConnectionFactory, licenseEnforcementService);
		this.ldapSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().ldapSettings;
		
		pubSubService.subscribe("general-settings-changed", (evt) -> {
			try {
				GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDao.getUnsafeAutoTXN();
				this.ldapSettings = generalSettings.ldapSettings;
			} catch(IOException e) {
				// On a read failure the error is only logged, and the previous LDAP settings stay
				// in use.
				logger.error("Could not reload modified general settings", e);
			}
		});
	}
}
