/*
 * Extends the shared user authentication service with two values taken from the general settings:
 * the auth sync settings and whether emails count as safe. Both are read once at construction and
 * then reloaded whenever a "general-settings-changed" event arrives through PubSubService.
 */
package com.daltetra.gh.security.auth;

import com.daltetra.dip.security.PasswordEncryptionService;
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

    private final GeneralSettingsDAO generalSettingsDao;

    @Autowired
    public GHUserAuthenticationService(AuditTrailService auditTrailService, DkuUsersService usersService,
            TransactionService transactionService, List<UserCredentialsAuthenticator> userAuthenticators,
            List<UserSupplier> userSuppliers, DkuLicenseEnforcementService licenseEnforcementService,
            GeneralSettingsDAO gsDAO, PubSubService pubSubService, PasswordEncryptionService symmetricCryptoService) {
        super(auditTrailService, usersService, transactionService, userAuthenticators, userSuppliers,
                licenseEnforcementService, symmetricCryptoService);
        // Initial values come from the application's current settings; later values come from the
        // DAO in the subscriber below.
        GeneralSettingsDAO.GeneralSettings settings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        this.generalSettingsDao = gsDAO;
        // authSyncSettings and isEmailSafe are inherited fields; isEmailSafe is true only while
        // email and display-name modification is disabled, e.g.
        // enableEmailAndDisplayNameModification=true gives false.
        this.authSyncSettings = settings.authSyncSettings;
        this.isEmailSafe = !settings.security.enableEmailAndDisplayNameModification;
        // The listener rereads the whole settings object on each event rather than using data from
        // the event itself.
        pubSubService.subscribe("general-settings-changed", ( GeneralSettingsChangedEvent evt) -> {
            try {
                GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDao.getUnsafeAutoTXN();
                authSyncSettings = generalSettings.authSyncSettings;
                this.isEmailSafe = !generalSettings.security.enableEmailAndDisplayNameModification;

            } catch (IOException e) {
                // On a failed reload the previous values stay in place and other subscribers still
                // run.
                logger.error("Could not reload modified general settings", e);
                // Consume the exception, this shouldn't stop the callbacks
            }
        });
    }
}
