/*
 * Holds the SSO login helper for the configured protocol and rebuilds it when settings change. The
 * constructor loads the general settings from the DAO, builds the helpers through refreshClients,
 * then subscribes to "general-settings-changed" to reload and rebuild. Callers get a helper
 * through openid, saml or spnego, and the mapper through userMapper. Each throws
 * IllegalStateException when its object was not built, so callers must only ask for the enabled
 * protocol.
 */
package com.daltetra.gh.security.sso;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.jwt.JwtVerificationService;
import com.daltetra.dip.security.sso.OpenIDHelper;
import com.daltetra.dip.security.sso.SAMLHelper;
import com.daltetra.dip.security.sso.SpnegoHelper;
import com.daltetra.dip.security.sso.UserMapper;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.server.services.PubSubService;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GHSSOService {

	private static final DKULogger logger = DKULogger.getLogger("dku.auth.sso");
	
	private JwtVerificationService jwtVerificationService;

	private GeneralSettingsDAO.GeneralSettings generalSettings;

	private SpnegoHelper spnegoHelper;
	private SAMLHelper samlHelper;
	private OpenIDHelper openIDHelper;
	private UserMapper userMapper;
	private PasswordEncryptionService passwordEncryptionService;

	@Autowired	
	public GHSSOService(GeneralSettingsDAO gsDAO, PubSubService pubSub, JwtVerificationService jwtVerificationService, PasswordEncryptionService passwordEncryptionService) throws IOException {
		this.jwtVerificationService = jwtVerificationService;
		this.passwordEncryptionService = passwordEncryptionService;
		// Unlike later reloads, a failure in this first read propagates as IOException out of the
		// constructor.
		this.generalSettings = gsDAO.getUnsafeAutoTXN();
		refreshClients(generalSettings);
		pubSub.subscribe("general-settings-changed", (evt) -> {
			try {
				this.generalSettings = gsDAO.getUnsafeAutoTXN();
				refreshClients(generalSettings);
			} catch(IOException e) {
				logger.error("Could not reload modified general settings", e);
			}
		});
	}
	
	@VisibleForTesting
	public void refreshClients(GeneralSettingsDAO.GeneralSettings gs) {
		try {
			// All helpers are cleared first, so at most one protocol's helper is non-null
			// afterwards. A disabled SSO or a failed build leaves them null.
			samlHelper = null;
			openIDHelper = null;
			spnegoHelper = null;
			
			if (gs.ssoSettings.enabled) {
				this.userMapper = new UserMapper(gs.ssoSettings);
				// For example, protocol OPENID with SSO enabled builds only openIDHelper and
				// passes it the proxy settings. A protocol with no case builds nothing.
				switch (gs.ssoSettings.protocol) {
				case SAML:
					logger.info("Initializing SAML login client");
					samlHelper = new SAMLHelper(gs.ssoSettings, passwordEncryptionService);
					break;
				case OPENID:
					logger.info("Initializing OpenID login client");
					openIDHelper = new OpenIDHelper(gs.ssoSettings, jwtVerificationService, passwordEncryptionService, gs.proxySettings);
					break;
				case SPNEGO:
					// The SPNEGO helper is given a login.conf file under privtmp.
					spnegoHelper = new SpnegoHelper(gs.ssoSettings, ApplicationConfigurator.getFile("privtmp", "login.conf"));
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
			// Build errors are caught and logged here rather than thrown, so a mis-configured
			// protocol fails neither bean creation nor the settings listener.
			logger.error("SSO protocol " + generalSettings.ssoSettings.protocol + " mis-configured. Go to /login/ to login without SSO and fix the SSO settings", e);
		}
	}

	public OpenIDHelper openid() {
		if (openIDHelper == null) {
			throw new IllegalStateException("OpenID should be setup correctly at this point. Please verify your SSO settings and logs.");
		}
		return openIDHelper;
	}
	public SAMLHelper saml() {
		if (samlHelper == null) {
			throw new IllegalStateException("SAML should be setup correctly at this point. Please verify your SSO settings and logs.");
		}
		return samlHelper;
	}

	public SpnegoHelper spnego() {
		if (spnegoHelper == null) {
			throw new IllegalStateException("SPNEGO should be setup correctly at this point. Please verify your SSO settings and logs.");
		}
		return spnegoHelper;
	}

	public UserMapper userMapper() {
		if (userMapper == null) {
			throw new IllegalStateException("User mapping should be setup correctly at this point. Please verify your SSO settings and logs.");
		}
		return userMapper;
	}
}
