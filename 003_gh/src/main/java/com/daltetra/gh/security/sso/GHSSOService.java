/*
 * Builds and serves the SSO client for the configured protocol (SAML, OpenID or SPNEGO), together
 * with the user mapper. The constructor reads the general settings, builds clients through
 * refreshClients, and subscribes to "general-settings-changed" to rebuild them with fresh settings
 * on every change. refreshClients first clears all three helpers, so at most one is non-null
 * afterwards. The accessors throw IllegalStateException when the requested object is null, as
 * happens when SSO is disabled, another protocol is chosen, or building it failed.
 */
package com.daltetra.gh.security.sso;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.jwt.JwtVerificationService;
import com.daltetra.dip.security.sso.OpenIDHelper;
import com.daltetra.dip.security.sso.SAMLHelper;
import com.daltetra.dip.security.sso.SpnegoHelper;
import com.daltetra.dip.security.sso.UserMapper;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.annotations.VisibleForTesting;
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
    private PasswordEncryptionService passwordEncryptionService;

    /**
     * Holds the last settings read; each change event replaces it before refreshClients runs.
     */
    private GeneralSettingsDAO.GeneralSettings generalSettings;
    private SpnegoHelper spnegoHelper;
    private SAMLHelper samlHelper;
    private OpenIDHelper openIDHelper;
    private UserMapper userMapper;

    @Autowired
    public GHSSOService(GeneralSettingsDAO gsDAO, PubSubService pubSub, JwtVerificationService jwtVerificationService, PasswordEncryptionService passwordEncryptionService) throws IOException {
        this.jwtVerificationService = jwtVerificationService;
        this.passwordEncryptionService = passwordEncryptionService;

        // read the settings
        generalSettings = gsDAO.getUnsafeAutoTXN();
        // An IOException from this first read propagates out of the constructor, whereas failures
        // during later reloads are only logged.
        refreshClients(generalSettings);

        pubSub.subscribe("general-settings-changed", evt -> {
            try {
                // reload the settings
                generalSettings = gsDAO.getUnsafeAutoTXN();
                // If the reload throws, generalSettings and the current clients are left
                // unchanged.
                refreshClients(generalSettings);
            } catch (IOException e) {
                logger.error("Could not reload modified general settings", e);
            }
        });
    }

    /**
     * Public for tests, which can install clients from given settings without going through the
     * DAO.
     */
    @VisibleForTesting
    public void refreshClients(GeneralSettingsDAO.GeneralSettings gs) {
        // initialize SSO clients
        try {
            // Clearing all three first means switching protocol or disabling SSO leaves no helper
            // from the previous settings.
            samlHelper = null;
            openIDHelper = null;
            spnegoHelper = null;
            if (gs.ssoSettings.enabled) {
                userMapper = new UserMapper(gs.ssoSettings);
                switch (gs.ssoSettings.protocol) {
                    case SAML:
                        logger.info("Initializing SAML login client");
                        this.samlHelper = new SAMLHelper(gs.ssoSettings, passwordEncryptionService);
                        break;
                    case OPENID:
                        logger.info("Initializing OpenID login client");
                        this.openIDHelper = new OpenIDHelper(gs.ssoSettings, jwtVerificationService, passwordEncryptionService, gs.proxySettings);
                        break;
                    case SPNEGO:
                        // SPNEGO receives the login.conf file that ApplicationConfigurator
                        // resolves under the privtmp area.
                        this.spnegoHelper = new SpnegoHelper(gs.ssoSettings, ApplicationConfigurator.getFile("privtmp", "login.conf"));
                        break;
                }
            }
        } catch (Exception e) {
            // Any exception while building a helper is caught and logged, so the service keeps
            // running and the affected helper stays null for its accessor to report.
            logger.error("SSO protocol " + this.generalSettings.ssoSettings.protocol + " mis-configured. Go to /login/ to login without SSO and fix the SSO settings", e);
        }
    }

    /**
     * Callers get either a non-null helper or an IllegalStateException; saml, spnego and
     * userMapper follow the same contract.
     */
    public OpenIDHelper openid() {
        if(openIDHelper == null)
            throw new IllegalStateException("OpenID should be setup correctly at this point. Please verify your SSO settings and logs.");
        return openIDHelper;
    }

    public SAMLHelper saml() {
        if(samlHelper == null)
            throw new IllegalStateException("SAML should be setup correctly at this point. Please verify your SSO settings and logs.");
        return samlHelper;
    }

    public SpnegoHelper spnego() {
        if(spnegoHelper == null)
            throw new IllegalStateException("SPNEGO should be setup correctly at this point. Please verify your SSO settings and logs.");
        return spnegoHelper;
    }

    public UserMapper userMapper() {
        if(userMapper == null)
            throw new IllegalStateException("User mapping should be setup correctly at this point. Please verify your SSO settings and logs.");
        return userMapper;
    }
}
