/*
 * Builds and stores the instance's general settings, and derives from them the configuration
 * object that the UI frontend receives. At startup, setup applies the stored security flags and
 * subscribes to settings-change events. save encrypts secret fields, checks what cloud-limited
 * admins may change, stores the settings and publishes a change event after the transaction. That
 * event makes the listener reconfigure auditing and the data source when those settings differ.
 * getConfigurationInternal merges environment variables, install parameters, stored settings,
 * license status and the caller's session into an AppConfig, and hides license and version details
 * from anonymous callers.
 */
package com.daltetra.gh.server.services;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.dao.UsersActivityDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.license.LicenseUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.services.CloudStacksCloud;
import com.daltetra.dip.server.services.DeploymentMode;
import com.daltetra.dip.server.services.InstanceLicenseKind;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsageDataReporting;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.ApiKeyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import org.apache.commons.io.FileUtils;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.core.storage.sql.DatabaseConfiguration;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.security.auth.UIAuthService;
import com.daltetra.gh.security.model.PublicUser;
import com.daltetra.gh.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;
import com.daltetra.gh.server.services.licensing.SAASInstanceService;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.zaxxer.hikari.HikariDataSource;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GeneralSettingsService {

    /**
     * One-shot flag set through setJustAfterRegister and copied into firstLoginAfterRegister only
     * for anonymous callers; every getConfigurationInternal call resets it to false, whether or
     * not the caller is logged in.
     */
    private static boolean justAfterRegister = false;

    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private PubSubService pubSub;
    @Autowired private LicenseEnforcementService enforcementService;
    @Autowired private LicenseStatusService licenseService;
    @Autowired private UIAuthService authService;
    @Autowired private UsersActivityDAO usersActivityDAO;
    @Autowired private UsersDAO userDAO;
    @Autowired private UsersService usersService;
    @Autowired private TransactionService transactionService;
    @Autowired private LicenseEnforcementService licenseEnforcementService;
    @Autowired private PasswordEncryptionService passwordEncryptionService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private HikariDataSource dataSource;

    /**
     * Runs once after injection: it applies the stored security flags inside a read transaction,
     * then registers the change listener, so later saves reach the audit trail and the data
     * source.
     */
    @PostConstruct
    public void setup() throws IOException {
        logger.debug("Init settings service");
        try (Transaction t = transactionService.beginRead()) {
            GeneralSettingsDAO.GeneralSettings gs = read();
            DKUApp.setSecurityFlags(gs.security.hideLogs, gs.security.hideErrorStacks, gs.security.hideLogTails, gs.security.secureCookies, gs.security.sameSiteNoneCookies);
            ApiKeyUtils.setUseHashedApiKeys(gs.security.hashApiKeys);
        }

        logger.debug("Done init settings service");

        // The listener reacts to events published by save, so its comparisons see the settings
        // from before and after each save.
        pubSub.subscribe("general-settings-changed", new DSSEventListener<GeneralSettingsChangedEvent>() {
            @Override
            public void on(GeneralSettingsChangedEvent evt) throws Exception {
                // Audit settings are compared by their JSON form, so the audit trail is
                // reconfigured only when the serialized settings really differ.
                if (!JSON.jsonEquals(evt.previousSettings.auditTrailSettings, evt.newSettings.auditTrailSettings)) {
                    logger.info("Audit settings changed, reconfiguring");
                    auditTrailService.reconfigure(evt.newSettings.auditTrailSettings);
                }

                reloadDataSourcePropertiesIfNecessary(evt.newSettings, evt.previousSettings);
            }
        });
    }


    public GeneralSettingsDAO.GeneralSettings read() throws IOException {
        return generalSettingsDAO.read();
    }

    /**
     * Resolves usage-data reporting from the stored mode and the license. The checks run in order,
     * so later ones win: lockedTracking forces DEFAULT, forbiddenTracking then forces NO, and
     * mandatoryMinimalTracking then lifts NO to OPEN_ONLY. A license with all three set ends at
     * OPEN_ONLY. With no license features, the result is DEFAULT mode with LINK privacy.
     */
    private void fillResultingUDRFlags(AppConfig appConfig, GeneralSettingsDAO.GeneralSettings gs,
                                       AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus licensedFeatures) {
        appConfig.udrMode = gs.udrMode;
        if (licensedFeatures != null) {
            // The below allows controlling usage data reporting via the license
            if (licensedFeatures.lockedTracking)
                appConfig.udrMode = UsageDataReporting.UsageDataReportingMode.DEFAULT;
            if (licensedFeatures.forbiddenTracking)
                appConfig.udrMode = UsageDataReporting.UsageDataReportingMode.NO;
            if (licensedFeatures.mandatoryMinimalTracking && appConfig.udrMode == UsageDataReporting.UsageDataReportingMode.NO)
                appConfig.udrMode = UsageDataReporting.UsageDataReportingMode.OPEN_ONLY;
            appConfig.udrPrivacyMode = licensedFeatures.udrPrivacyMode;
            if (appConfig.udrPrivacyMode == null) {
                appConfig.udrPrivacyMode = UsageDataReporting.UsageDataReportingPrivacyMode.LINK;
            }
        } else {
            appConfig.udrMode = UsageDataReporting.UsageDataReportingMode.DEFAULT;
            appConfig.udrPrivacyMode = UsageDataReporting.UsageDataReportingPrivacyMode.LINK;
        }

        // An install parameter overrides the privacy mode, whatever the license says. It must be
        // the exact name of an enum constant, because Enum.valueOf throws IllegalArgumentException
        // otherwise.
        String overridePrivacyMode = DKUApp.getParams().getParam("dku.tracking.usageDataPrivacyMode");

        if (StringUtils.isNotBlank(overridePrivacyMode)) {
            appConfig.udrPrivacyMode = UsageDataReporting.UsageDataReportingPrivacyMode.valueOf(overridePrivacyMode);
        }

        appConfig.errorsReporting = gs.errorsReportingEnabled;
        appConfig.pingTracking = ApplicationConfigurator.getParams().getBoolParam("dku.tracking.pingTracking", true);
        appConfig.pingTrackingInterval = ApplicationConfigurator.getParams().getIntParam("dku.tracking.pingTrackingInterval", 120000);
    }

    /**
     * Assembles the frontend configuration for one request. The license features are kept in a
     * local variable so that usage-data flags still follow the license after license details are
     * cleared for anonymous callers. Version strings are blanked last, so nothing filled earlier
     * can restore them. For a logged-in caller, this call also updates session activity and may
     * set the XSRF cookie on the response.
     */
    public AppConfig getConfigurationInternal(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AppConfig c = new AppConfig();
        GeneralSettingsDAO.GeneralSettings generalSettings = read();

        c.version = ApplicationConfigurator.getDSSVersion();

        // DKUDISTRIB holds a name, a space and a version. For example, "ubuntu 22.04" gives
        // distrib "ubuntu", and the substring after the name and one space gives "22.04".
        if (System.getenv("DKUDISTRIB") != null) {
            String distribInfo = System.getenv("DKUDISTRIB");
            c.distrib = StringUtils.split(distribInfo, ' ')[0];
            c.distribVersion = distribInfo.substring(c.distrib.length() +1); // + one space
        } else {
            c.distrib = "unknown";
            c.distribVersion = "unknown";
        }

        c.launcherVersion = System.getenv("DKU_LAUNCHER_VERSION");
        c.dkuCloudSpaceId = System.getenv("DKU_CLOUD_SPACE_ID");
        c.dkuCloudLaunchpadUrl = System.getenv("DKU_CLOUD_LAUNCHPAD_URL");
        if (StringUtils.isBlank(c.dkuCloudLaunchpadUrl)) {
            // fallback to the install param
            c.dkuCloudLaunchpadUrl = ApplicationConfigurator.getParams().getParam("dku.cloud.launchpadUrl");
        }
        c.vmInfo = System.getenv("DKU_VM_INFO");
        c.wslInfo = System.getenv("DKU_WSL_INFO");
        c.deploymentMode = DKUApp.getDeploymentMode();
        c.cloudStacksCloud = DKUApp.getCloudStacksCloud();
        c.nodeType = DKUApp.getInstallNodeType();

        c.dipInstanceId = ApplicationConfigurator.dipInstanceId();
        c.installId = ApplicationConfigurator.getInstallId();
        c.registrationChannel = ApplicationConfigurator.getParams().getParam("dku.registration.channel", null);
        // Unattended mode requires the dku_unattended cookie to equal the exact string "true", and
        // it also forces the offline frontend below.
        boolean unattendedMode = "true".equals(getCookieValue(req, "dku_unattended"));
        c.unattendedMode = unattendedMode;
        c.debug = ApplicationConfigurator.debugEnabled();
        c.devInstance = System.getenv("DSS_DEV") != null;
        c.xsrfCookieName = UIAuthService.getXSRFCookieName();
        c.nodeName = generalSettings.nodeName;
        c.studioForgotPasswordUrl = generalSettings.studioForgotPasswordUrl;
        c.dssExternalURL = generalSettings.studioExternalUrl;

        c.offlineFrontend = unattendedMode || ApplicationConfigurator.getParams().getBoolParam("dku.offlineFrontend", false);
        c.hashedApiKeysEnabled = ApiKeyUtils.useHashedApiKeys();

        c.ssoLoginEnabled = generalSettings.ssoSettings.enabled;
        c.ssoProtocol = generalSettings.ssoSettings.protocol;
        c.noLoginMode = generalSettings.noLoginMode;
        c.saasAuth = ApplicationConfigurator.isSAASAuth();
        if (c.saasAuth) {
            c.saasUserURL = ApplicationConfigurator.getMandatoryProperty("saasUserURL");
            // Only a deep copy of the SaaS access summary is sent, with its XSRF salt and access
            // token nulled so they are not exposed to the client.
            c.saasAccess = JSON.deepCopy(authService.getSAASAccess(req));
            c.saasAccess.xsrfTokenSalt = null;
            c.saasAccess.accessToken = null;
        }
        c.saasManagerURL = ApplicationConfigurator.getProperty("saasManagerURL", "https://saas-manager.example/saas/api");
        c.enableEmailAndDisplayNameModification = generalSettings.security.enableEmailAndDisplayNameModification;

        // Without an XSRF check, a session is still required to come from the UI. Any other auth
        // source is rejected with a security exception rather than treated as anonymous.
        AuthCtx u = authService.getUserNoXSRF(req);

        if (u != null) {
            if (u.getAuthSource() != AuthCtx.AuthSource.USER_FROM_UI) {
                throw new DKUSecurityException("Unexpected auth source: " + u.getAuthSource());
            }

            c.loggedIn = true;
            c.login = u.getAssociatedDSSUserMand();

            UsersDAO.User user = userDAO.getOrNullUnsafe(c.login);
            // here we are already logged, return details of the logged-in user
            UsersService.UIUser uiUser = usersService.getUser_NoLeak(c.login);
            // The trial status is computed on the UI user from both the general settings and the
            // stored user record before the public user is built from it.
            uiUser.computeTrialStatus(generalSettings, user);

            c.user = new PublicUser(uiUser.login, uiUser.displayName, uiUser.email, uiUser.creationDate, uiUser.sourceType);
            usersActivityDAO.updateUserLastSessionActivity(c.login);

            c.admin = u.isAdmin();
            c.canAccessCloudDataikerAdminCapabilities = permissionsService.hasAdditionalCloudDataikerAdminPermission(u);

            // Calls carrying an API key header get no XSRF cookie. Only browser sessions receive
            // it.
            if (req.getHeader("X-DKU-APIKey") == null) {
                // Only set XSRF cookie for UI connections
                authService.setXSRFCookie(req, resp);
            }

            c.userProfile = licenseEnforcementService.getUserProfileByNameOrFallback(uiUser.resultingUserProfile);
            c.globalPermissions = usersService.getUserEffectiveGroupPermissions(user).getResolved();
        } else {
            c.firstLoginAfterRegister = justAfterRegister;
        }

        // The license content is kept on the returned status until the logged-in check below.
        // Properties are dropped for every caller.
        c.licensing = licenseService.getLicensingStatus();
        c.licensing.properties = null;
        c.communityEdition = c.licensing.community;
        c.ceEntrepriseTrial = c.licensing.ceEntrepriseTrial;


        AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus licensedFeatures = null;
        // License kind resolution: an explicit kind string is converted with valueOf, otherwise a
        // community license maps to COMMUNITY, and no license gives NONE. A license with neither
        // an explicit kind nor the community flag stays null and becomes UNKNOWN below.
        if (c.licensing.hasLicense) {
            licensedFeatures = enforcementService.getFeaturesStatus();
            if (c.licensing.licenseContent.licenseKind != null) {
                c.licenseKind = InstanceLicenseKind.valueOf(c.licensing.licenseContent.licenseKind);
            } else if (c.communityEdition) {
                c.licenseKind = InstanceLicenseKind.COMMUNITY;
            }
            c.licensedFeatures = licensedFeatures;
            c.governAllowed = licensedFeatures.governAllowed;
        } else {
            c.licenseKind = InstanceLicenseKind.NONE;
        }

        if (c.licenseKind == null) {
            c.licenseKind = InstanceLicenseKind.UNKNOWN;
        }

        c.licensingMode = ApplicationConfigurator.getLicensingMode();

        // A disconnected on-premise instance without a license reports mode NONE and exposes the
        // main node id, which the frontend can use to obtain a license.
        if (c.licensingMode == DKUApp.LicensingMode.ON_PREMISE_DISCONNECTED && !c.licensing.hasLicense) {
            c.licensingMode = DKUApp.LicensingMode.NONE;
            c.nodeId = LicenseUtils.getMainNodeId();
        }

        c.anonRegistrationAllowed = ApplicationConfigurator.getParams().getBoolParam("dku.registration.anonAllowed", false);
        // Anonymous callers still see the licensing summary flags, but not the license content,
        // the sublicense or the feature details.
        if (!c.loggedIn) {
            c.licensing.licenseContent = null;
            c.licensing.sublicense = null;
            c.licensedFeatures = null;
        }

        fillResultingUDRFlags(c, generalSettings, licensedFeatures);

        // Logout behaviour, admin contact, proxy presence and feature flags are only sent to
        // logged-in users. When nobody is logged in, featureFlags stays the empty list it was
        // initialised with.
        if (c.loggedIn) {
            c.postLogoutBehavior = generalSettings.security.postLogoutBehavior;
            c.postLogoutCustomURL = generalSettings.security.postLogoutCustomURL;
            c.studioAdminContact = generalSettings.studioAdminContact;
            ProxySettings proxySettings = read().proxySettings;
            c.hasGlobalProxy = proxySettings.hasProxy();
            c.featureFlags.addAll(FeatureFlags.listEnabled());
            c.preventSignoffDelegateForNonAdmins = DKUApp.getParams().getBoolParam("dku.govern.preventSignoffDelegateForNonAdmins", false);
            c.preventSignoffApprovalFromSignoffRequesters = DKUApp.getParams().getBoolParam("dku.govern.preventSignoffApprovalFromSignoffRequesters", false);
        }

        if (c.loggedIn) {
            // The custom script is read from disk as UTF-8 on every logged-in request, so edits to
            // local/custom.js take effect without a restart. A missing file leaves customJS null.
            File customJSFile = ApplicationConfigurator.getFile("local/custom.js");
            if (customJSFile.isFile()) {
                c.customJS = FileUtils.readFileToString(customJSFile, "utf8");
            }
        }

        // When the settings ask for it, anonymous callers get no version, distribution, launcher,
        // deployment-mode or cloud-space details. This runs after all of these fields have been
        // filled.
        if (!c.loggedIn && generalSettings.security.hideVersionStringsWhenNotLogged) {
            c.distrib = null;
            c.distribVersion = null;
            c.version = null;
            c.launcherVersion = null;
            c.deploymentMode = null;
            c.dkuCloudSpaceId = null;
        }

        justAfterRegister = false;

        return c;
    }

    /**
     * Builds the header map sent with tracking calls. It resolves the license kind with the same
     * rules as getConfigurationInternal, so both report the same kind for a given license.
     */
    public Map<String, String> getCustomHeadersForTracking(AuthCtx authCtx) {
        Map<String, String> headers = Maps.newHashMap();

        headers.put("dipInstanceId", ApplicationConfigurator.dipInstanceId());
        // Concatenating with an empty string turns the version object into its string form, and a
        // null version becomes "null".
        headers.put("dssVersion", ApplicationConfigurator.getDSSVersion() + "");

        InstanceLicenseKind licenseKind = null;
        LicenseStatusService.LicensingStatus licensing = licenseService.getLicensingStatus();
        if (licensing.hasLicense) {
            if (licensing.licenseContent.licenseKind != null) {
                licenseKind = InstanceLicenseKind.valueOf(licensing.licenseContent.licenseKind);
            } else if (licensing.community) {
                licenseKind = InstanceLicenseKind.COMMUNITY;
            }
        } else {
            licenseKind = InstanceLicenseKind.NONE;
        }

        if (licenseKind == null) {
            licenseKind = InstanceLicenseKind.UNKNOWN;
        }
        headers.put("dssLicenseKind", licenseKind.name());

        // Distribution headers are added only when DKUDISTRIB is set, and are split the same way
        // as in the configuration: name before the first space, version after it.
        if (System.getenv("DKUDISTRIB") != null) {
            String distribInfo = System.getenv("DKUDISTRIB");
            String distrib = StringUtils.split(distribInfo, ' ')[0];
            headers.put("bkdDistrib", distrib);
            headers.put("bkdDistribVersion",distribInfo.substring(distrib.length() +1));
        }

        // The filled headers map is returned to the caller.
        return headers;
    }

    /**
     * Returns the value of the first cookie with that exact name. It returns null when the request
     * has no cookies or none matches.
     */
    private static String getCookieValue(HttpServletRequest req, String name) {
        Cookie[] cookies = req.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (name.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }

        return null;
    }

    /**
     * Computes a 31-based polynomial string hash, since (h << 5) - h equals 31 * h. For example,
     * "ab" gives 97, then 97 * 31 + 98 = 3105. Long strings wrap around in int arithmetic without
     * error.
     */
    private int dkuHashCode(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            h = (h << 5) - h + c;
        }

        return h;
    }

    /**
     * Data object serialized to the frontend. Fields marked as existing only when logged in are
     * left at their defaults or null for anonymous callers, and some version fields are nulled
     * when settings hide them.
     */
    @UIModel
    public static class AppConfig {
        String nodeType;

        /**
         * Never null after getConfigurationInternal: unresolved kinds fall back to UNKNOWN.
         */
        InstanceLicenseKind licenseKind;
        String dipInstanceId;
        String installId;
        @UINullable DKUApp.DSSVersion version;
        @UINullable String launcherVersion;
        @UINullable String dkuCloudSpaceId;
        @UINullable String dkuCloudLaunchpadUrl;
        @UINullable DeploymentMode deploymentMode;
        CloudStacksCloud cloudStacksCloud;
        String vmInfo;
        String wslInfo;
        boolean hasGlobalProxy;
        boolean ssoLoginEnabled;
        SSOSettings.SSOProtocol ssoProtocol;
        GeneralSettingsDAO.PostLogoutBehavior postLogoutBehavior;
        String postLogoutCustomURL;

        // TODO use 2 subclasses to express this contract en TS!
        boolean loggedIn;
        /* exists if loggedIn */ @UINullable String login;
        /* exists if loggedIn */ @UINullable PublicUser user;

        boolean debug;
        boolean devInstance;
        LicenseStatusService.LicensingStatus licensing;
        /**
         * Resolved by fillResultingUDRFlags from the stored mode and the license, not taken
         * directly from the settings.
         */
        UsageDataReporting.UsageDataReportingMode udrMode;
        UsageDataReporting.UsageDataReportingPrivacyMode udrPrivacyMode;
        boolean errorsReporting;
        boolean pingTracking;
        int pingTrackingInterval;
        boolean hashedApiKeysEnabled;
        /* exists if loggedIn */ boolean admin;
        /* exists if loggedIn */ Boolean canAccessCloudDataikerAdminCapabilities;
        /* exists if loggedIn */ @UINullable LimitsStatusComputer.LicensedProfile userProfile;
        boolean enableEmailAndDisplayNameModification;
        /* exists if loggedIn */ @UINullable UsersDAO.GroupPermissions globalPermissions;
        public DKUApp.LicensingMode licensingMode;
        boolean saasAuth;
        String saasUserURL;
        /**
         * Copied from the static one-shot flag only when no user is logged in.
         */
        boolean firstLoginAfterRegister;
        String saasManagerURL;
        SAASInstanceService.UserAccessSummary saasAccess;
        String xsrfCookieName;
        /**
         * Set only when an unlicensed disconnected on-premise instance is switched to licensing
         * mode NONE.
         */
        String nodeId;
        String studioForgotPasswordUrl;
        String studioAdminContact;
        boolean communityEdition;
        boolean ceEntrepriseTrial;
        @UINullable AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus licensedFeatures;
        boolean offlineFrontend;
        boolean unattendedMode;
        /**
         * Initialised to an empty list so that logged-in calls can append to it and anonymous
         * calls send an empty list rather than null.
         */
        List<String> featureFlags = new ArrayList<>();
        @UINullable String customJS;
        @UINullable String distrib;
        @UINullable String distribVersion;
        boolean noLoginMode;
        // Whether user can self-register
        boolean anonRegistrationAllowed;
        @UINullable String registrationChannel;
        String dssExternalURL;
        String nodeName;
        public boolean governAllowed;
        public boolean preventSignoffDelegateForNonAdmins;
        public boolean preventSignoffApprovalFromSignoffRequesters;
    }

    /**
     * Reads the previous settings before anything else, so the change check and the published
     * event compare the stored version with the new one. Secret fields are encrypted in the given
     * object before it is stored and put into the event. The event is published only after the
     * transaction, so listeners act on committed settings.
     */
    public GeneralSettingsChangedEvent save(AuthCtx authCtx, GeneralSettingsDAO.GeneralSettings gs) throws Exception {
        GeneralSettingsDAO.GeneralSettings previous = generalSettingsDAO.read();

        // Enabling LDAP requires the license to allow it; the enforcement service is expected to
        // throw otherwise.
        if (gs.ldapSettings != null && gs.ldapSettings.enabled) {
            // check ldap is allowed
            enforcementService.checkLdapAllowed();
        }

        // Encrypt password fields before they're stored
        gs.ldapSettings.encryptFields(passwordEncryptionService);
        gs.ssoSettings.encryptFields(passwordEncryptionService);
        gs.proxySettings.encryptFields(passwordEncryptionService);
        gs.ssoSettings.openIDParams.encryptFields(passwordEncryptionService);
        gs.azureADSettings.encryptFields(passwordEncryptionService);
        gs.integrationChannels.stream().map(IntegrationChannel::getConfiguration).forEach(conf -> conf.encryptFields(passwordEncryptionService));

        // Runs after encryption and before the DAO save, so a forbidden change throws before
        // anything is written or published.
        checkForbiddenCloudChanges(authCtx, previous, gs);

        generalSettingsDAO.save(Preconditions.checkNotNull(gs));
        GeneralSettingsChangedEvent evt = new GeneralSettingsChangedEvent(previous, gs);
        pubSub.publishAfterTransaction(evt);
        return evt;
    }

    /**
     * Reloads data source properties only when the connection settings differ by equals. An
     * unchanged save therefore leaves the connection pool untouched.
     */
    private void reloadDataSourcePropertiesIfNecessary(GeneralSettingsDAO.GeneralSettings current, GeneralSettingsDAO.GeneralSettings previous) {
        GeneralSettingsDAO.DatasourceConnectionSettings previousSettings = previous.datasourceConnectionSettings;
        GeneralSettingsDAO.DatasourceConnectionSettings currentSettings = current.datasourceConnectionSettings;

        if (!Objects.equals(previousSettings, currentSettings)) {
            DatabaseConfiguration.loadDataSourceProperties(dataSource, currentSettings);
        }
    }

    /**
     * Internal calls with auth source NONE and users holding the extra cloud admin permission may
     * change anything. Every other caller is a limited admin, who gets an UnauthorizedException if
     * the audit trail settings or the fallback node references differ in their JSON form. The
     * asserts are checked only when the JVM runs with assertions enabled.
     */
    private void checkForbiddenCloudChanges(AuthCtx authCtx, GeneralSettingsDAO.GeneralSettings before, GeneralSettingsDAO.GeneralSettings after) throws DKUSecurityException {
        if (authCtx.getAuthSource() == AuthCtx.AuthSource.NONE) {
            return;
        }
        if (permissionsService.hasAdditionalCloudDataikerAdminPermission(authCtx)) {
            return;
        }
        logger.debug("Cloud limited-admin: checking for forbidden changes");
        assert(authCtx.isAdmin());
        assert(before != null);
        if (!JSON.jsonEquals(before.auditTrailSettings, after.auditTrailSettings)) {
            throw new UnauthorizedException("Settings change forbidden", "cloud-customer-audit-change");
        }
        if (!JSON.jsonEquals(before.fallbackNodeRefs, after.fallbackNodeRefs)) {
            throw new UnauthorizedException("Settings change forbidden", "cloud-customer-audit-change");
        }
    }

    /**
     * Called after a registration so that the next configuration request from a not-yet-logged-in
     * client reports firstLoginAfterRegister. That request then clears the flag.
     */
    public static void setJustAfterRegister(boolean justAfterRegister) {
        GeneralSettingsService.justAfterRegister = justAfterRegister;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.config");
}
