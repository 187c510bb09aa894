/*
 * Configures the shared user-authentication service with two values from the general settings: the
 * auth-sync settings, and an email-safe flag that is the inverse of whether users may modify their
 * email and display name. Both values are read once at construction. They are read again each time
 * a general-settings-changed message arrives on the pub-sub channel, so later setting changes take
 * effect without a restart.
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
import com.daltetra.gh.server.services.PubSubService;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GHUserAuthenticationService extends UserAuthenticationService{
    private static final DKULogger logger = DKULogger.getLogger("dku.auth");

    private final GeneralSettingsDAO generalSettingsDao;

    @Autowired
    public GHUserAuthenticationService(AuditTrailService auditTrailService, DkuUsersService usersService, TransactionService transactionService, List<UserCredentialsAuthenticator> userAuthenticators, List<UserSupplier> userSuppliers, DkuLicenseEnforcementService licenseEnforcementService, GeneralSettingsDAO gsDAO, PubSubService pubSubService) {
        super(auditTrailService, usersService, transactionService, userAuthenticators, userSuppliers, licenseEnforcementService);

        // The first read goes through the static configurator, while later reloads use the
        // injected DAO.
        GeneralSettingsDAO.GeneralSettings settings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();

        this.generalSettingsDao = gsDAO;
        // authSyncSettings and isEmailSafe are inherited fields, and the subscription below
        // overwrites them in place.
        this.authSyncSettings = settings.authSyncSettings;
        // Example: with enableEmailAndDisplayNameModification set to true, isEmailSafe becomes
        // false.
        this.isEmailSafe = !settings.security.enableEmailAndDisplayNameModification;

        // Reload the settings whenever a GeneralSettingsChangedEvent is published
        pubSubService.subscribe("general-settings-changed", evt -> {
            try {
                GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDao.getUnsafeAutoTXN();
                this.authSyncSettings = generalSettings.authSyncSettings;
                this.isEmailSafe = !generalSettings.security.enableEmailAndDisplayNameModification;
            } catch (IOException e) {
                // On a failed read both fields keep their previous values, so authentication
                // continues with the old settings.
                logger.error("Could not reload modified general settings", e);
            }
        });
    }
}
