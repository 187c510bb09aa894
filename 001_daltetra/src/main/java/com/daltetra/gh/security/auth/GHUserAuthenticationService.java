/*
 * Extends UserAuthenticationService with the application's beans and keeps its authSyncSettings
 * tied to the general settings. The constructor passes the audit, users, transaction and license
 * services and the authenticator and supplier lists to the superclass. It then takes the first
 * authSyncSettings from the application configurator. Finally it subscribes to
 * "general-settings-changed", so each change reads the settings again through the general settings
 * DAO.
 */
package com.daltetra.gh.security.auth;

import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UserAuthenticationService;
import com.daltetra.dip.security.auth.UserCredentialsAuthenticator;
import com.daltetra.dip.security.auth.UserSupplier;
import com.daltetra.dip.server.services.DkuUsersService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.DkuLicenseEnforcementService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.gh.server.services.PubSubService;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GHUserAuthenticationService extends UserAuthenticationService {
    private static final DKULogger logger = DKULogger.getLogger("dku.auth");

    /**
     * Kept as a field because the subscription callback reads it long after the constructor has
     * returned.
     */
    private final GeneralSettingsDAO generalSettingsDao;

    @Autowired
    public GHUserAuthenticationService(AuditTrailService auditTrailService,
                                       DkuUsersService usersService,
                                       TransactionService transactionService,
                                       List<UserCredentialsAuthenticator> userAuthenticators,
                                       List<UserSupplier> userSuppliers,
                                       DkuLicenseEnforcementService licenseEnforcementService,
                                       GeneralSettingsDAO gsDAO,
                                       PubSubService pubSubService) {
        // The superclass call must come first. After it, authSyncSettings is filled before the
        // subscription is made, so a reload event can never run before the first value is in
        // place.
        super(auditTrailService, usersService, transactionService, userAuthenticators, userSuppliers, licenseEnforcementService);
        this.generalSettingsDao = gsDAO;
        authSyncSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().authSyncSettings;
        pubSubService.subscribe("general-settings-changed", (GeneralSettingsChangedEvent event) -> {
            try {
                // A failed read is logged, and the earlier authSyncSettings stay in effect until a
                // later event loads successfully.
                GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDao.getUnsafeAutoTXN();
                authSyncSettings = generalSettings.authSyncSettings;
            } catch (IOException e) {
                logger.error("Could not reload modified general settings", e);
            }
        });
    }
}
