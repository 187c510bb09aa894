/*
 * Serves the browser's configuration and administration endpoints: application configuration,
 * general settings, OpenID discovery, LDAP and Azure AD tests, reports, reflected events and
 * global API keys. Most handlers open a read or write transaction from transactionService, check
 * the caller with authService inside it, call one service and write the result as JSON. Write
 * handlers commit with a message before returning, and the key handlers emit their own audit
 * events after the commit. Several handlers close the read transaction right after the admin check
 * and do the rest of the work outside any transaction. Configuration reads can be gated by HTTP
 * Basic pre-registration credentials while no licensing mode is set.
 */
package com.daltetra.gh.server.controllers;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.reports.ReportsManagementService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.APIAuthUtils;
import com.daltetra.dip.security.auth.UserAttributes;
import com.daltetra.dip.security.auth.UserAuthenticationService;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.azure.AzureADSettings;
import com.daltetra.dip.security.ldap.LdapSettings;
import com.daltetra.dip.security.model.PublicAPIKey;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.LdapTestService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.HTTPClientUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderConfigurationRequest;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.security.PublicGlobalAPIKey;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.maintainance.InstanceInfoService;
import com.daltetra.gh.reports.ReflectedEventsService;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.security.auth.MetaAuthService;
import com.daltetra.gh.security.auth.UIAuthService;
import com.daltetra.gh.security.azure.GHAzureADUserSupplier;
import com.daltetra.gh.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.gh.server.api.auth.PublicAPIKeysService;
import com.daltetra.gh.server.services.GeneralSettingsService;
import com.daltetra.gh.server.services.GraphiteReportingService;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ConfigurationController extends DIPInternalControllerBase {

    @Autowired
    private PublicAPIKeysService publicApiKeyService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UIAuthService authService;
    @Autowired
    private MetaAuthService metaAuthService;
    @Autowired
    private GeneralSettingsService generalSettingsService;
    @Autowired
    private LdapTestService ldapTestService;
    @Autowired
    private ReportsManagementService reportsManagementService;
    @Autowired
    private ReflectedEventsService reflectedEventsService;
    @Autowired
    private InstanceInfoService instanceInfoService;
    @Autowired
    private GraphiteReportingService graphiteReportingService;
    @Autowired
    private AuditTrailService auditService;
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;
    @Autowired
    private PasswordEncryptionService passwordEncryptionService;
    @Autowired
    private UserAuthenticationService userAuthenticationService;


    /**
     * Returns at once unless the boolean parameter is true. Otherwise the request must carry a
     * Basic credential, and a blank expected login or password skips only that comparison. For
     * example, with login "admin" and a blank password, any password sent with user "admin"
     * passes, while a request with no credential fails even when both expected values are blank.
     */
    public void verifyPreRegistrationAuth(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        if (!ApplicationConfigurator.getParams().getBoolParam("dku.registration.preRegistrationAuthentication", false)) return;

        String expectedLogin = ApplicationConfigurator.getParams().getParam("dku.registration.preRegistrationLogin", "");
        String expectedPass = ApplicationConfigurator.getParams().getParam("dku.registration.preRegistrationPassword", "");
        APIAuthUtils.BasicCredential lp = HTTPClientUtils.decodeAuth(req);
        boolean authOK = true;
        if (lp == null) {
            authOK = false;
        } else if (!StringUtils.isBlank(expectedLogin) && !expectedLogin.equals(lp.user)) {
            authOK = false;
        } else if (!StringUtils.isBlank(expectedPass) && !expectedPass.equals(lp.password)) {
            authOK = false;
        }
        if (!authOK) {
            String realm = ApplicationConfigurator.getParams().getParam("dku.registration.preRegistrationRealm", "DSS pre-register auth");
            // The configured realm is put inside double quotes, so the client shows it in its
            // login prompt.
            resp.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authentication required");
            // Throwing after the 401 has been sent stops the caller before it writes anything, so
            // getConfiguration never sends the configuration to a client that failed this check.
            throw new SecurityException("Pre-authentication failed");
        }
    }


    @AuditNotNeeded
    @RequestMapping("/api/ping")
    public void ping(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // No transaction and no user check, so clients can call this to see whether the server
        // answers.
        writeJSON(resp, JF.obj().with("pong", true).get());
    }

    @AuditedCall({"msgType", "application-open"})
    @RequestMapping("/api/get-configuration")
    public void getConfiguration(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            // The configuration is built first because its licensingMode decides whether the
            // pre-registration gate applies at all.
            GeneralSettingsService.AppConfig c = generalSettingsService.getConfigurationInternal(req, resp);

            if (c.licensingMode == DKUApp.LicensingMode.NONE) {
                verifyPreRegistrationAuth(req, resp);
            }

            writeJSON(resp, c);
        } catch (Exception e) {
            // This also receives the SecurityException thrown by verifyPreRegistrationAuth.
            callFailed(e, req, resp);
        }
    }

    @AuditedCall({"msgType", "admin-read-settings"})
    @RequestMapping("/api/admin/get-general-settings")
    public void getGeneralSettings(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            RelFile f = RelFile.global("general-settings.json");
            // The settings come from the global general-settings.json file, read inside the same
            // transaction as the admin check.
            GeneralSettingsDAO.GeneralSettings generalSettings = t.readObjectDefault(f, GeneralSettingsDAO.GeneralSettings.class);
            writeJSON(resp, generalSettings);
        } catch (Exception e) {
            callFailed(e, req, resp);
        }
    }

    
    @AuditedCall({"msgType", "fetch-openid-config"})
    @RequestMapping("/api/admin/fetch-openid-config")
    public void fetchOpenIDConfig(HttpServletRequest req, HttpServletResponse resp, String wellKnownURL) throws IOException, DKUSecurityException {
        // The transaction only covers the admin check. The outbound HTTP call below runs after it
        // has closed.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }

        // Build the request
        final OIDCProviderConfigurationRequest request = new OIDCProviderConfigurationRequest(new Issuer(wellKnownURL.replace("/.well-known/openid-configuration", "")));
        HTTPRequest httpRequest = request.toHTTPRequest();
        // The fetch goes through the proxy from the application's proxy settings.
        httpRequest.setProxy(ApplicationConfigurator.getProxySettings().getProxy());
        try {
            HTTPResponse httpResponse = httpRequest.send();
            // The identity provider's status code is copied to the response, and its body is
            // passed on as a raw JSON string without being parsed.
            resp.setStatus(httpResponse.getStatusCode());
            writeJSONString(resp, httpResponse.getContent());
        } catch (Exception e) {
            // The full cause goes only to the log. The client receives a generic applicative error
            // that names the endpoint URI.
            logger.error("Can't retrieve well known endpoint " + request.getEndpointURI().toString(), e);
            callFailed(new ApplicativeException("Invalid well-known", "Can't retrieve well known endpoint " + request.getEndpointURI().toString() + ". Logs may contain more details."), req, resp);
        }
    }

    @AuditedCall({"msgType", "admin-save-settings"})
    @RequestMapping("/api/admin/save-general-settings")
    public void saveGeneralSettings(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        // The payload is parsed before the write transaction opens, so a malformed body fails
        // without starting a write.
        GeneralSettingsDAO.GeneralSettings gs = JSON.parse(data, GeneralSettingsDAO.GeneralSettings.class);

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);
            authService.getMandatoryUser(req);

            // The settings are saved under the authenticated user, and the commit below persists
            // them with a fixed message.
            generalSettingsService.save(authService.getMandatoryUser(req), gs);
            t.commit("Updated general settings");
        }

        // This runs only after the commit has returned. An exception in save or commit skips the
        // reporter restart and the response.
        try (Transaction t = transactionService.beginRead()) {
            graphiteReportingService.restartReporterIfNeeded();
        }

        // messages is never filled here, so the client always receives an empty message list.
        writeJSON(resp, messages);
    }

    @AuditedCall({"msgType", "invalidate-config-cache", "path", "${path}"})
    @RequestMapping("api/admin/invalidate-config-cache")
    public void invalidateConfigCache(HttpServletRequest req, HttpServletResponse resp, String path) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        // Runs after the read transaction closes, on any path the admin sends. No response body is
        // written.
        transactionService.invalidateCache(RelFile.fromPath(path));
    }


    @AuditedCall({"msgType", "admin-get-instance-info"})
    @RequestMapping("/api/admin/get-instance-info")
    public @ResponseBody InstanceInfoService.InstanceInfo getInstanceInfo(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        // The info object is returned for Spring to serialize through @ResponseBody, not written
        // with writeJSON.
        return instanceInfoService.get(true);
    }

    @AuditNotNeeded
    @RequestMapping("/api/pop-next-report")
    public void getNextReport(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            // Any logged-in user may call this, not only admins, and the XSRF check is skipped.
            authService.getMandatoryUserNoXSRF(req);
        }

        ReportsManagementService.ReadyReport rr = reportsManagementService.popNextReport();
        // When no report is ready, the client gets an empty JSON object "{}". Otherwise it gets a
        // copy of the report stripped by cloneWithoutPrivateInfo.
        if (rr == null) {
            writeJSON(resp, new JsonObject());
        } else {
            writeJSON(resp, rr.cloneWithoutPrivateInfo());
        }
    }

    @RequestMapping("/api/pop-reflected-events")
    public void popReflectedEvents(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // Admin only. The batch is fetched after the transaction closes.
            authService.failIfNotAdmin(req);
        }

        writeJSON(resp, reflectedEventsService.popBatchToSend());
    }

    @AuditedCall({"msgType", "admin-ldap-test"})
    @RequestMapping("/api/admin/test-ldap-settings")
    public void testLdapSettings(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            // The payload is parsed only after the admin check has passed.
            LdapSettings settings = JSON.parse(data, LdapSettings.class);
            writeJSON(resp, ldapTestService.testSettings(settings));
        }
    }

    /**
     * Response body of testAzureADSettings. The constructor used decides connectionOK: true with
     * userAttributes set, or false with connectionError set, and the other field stays null.
     */
    public class AzureADTestSettingsResult {
        public AzureADTestSettingsResult(UserAttributes userAttributes) {
            this.connectionOK = true;
            this.userAttributes = userAttributes;
        }
        public AzureADTestSettingsResult(SerializedError connectionError) {
            this.connectionOK = false;
            this.connectionError = connectionError;
        }

        public boolean connectionOK;

        public SerializedError connectionError;

        public UserAttributes userAttributes;
    }

    @AuditedCall({ "msgType", "admin-azure-ad-test" })
    @RequestMapping("/api/admin/test-azure-ad-settings")
    public void testAzureADSettings(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            // The Azure AD user supplier is built from the settings in the payload, not from saved
            // ones, so an admin can test a configuration before saving it.
            TestAzureADSettings testAzureADSettings = JSON.parse(data, TestAzureADSettings.class);
            GHAzureADUserSupplier dssAzureADUserSupplier = new GHAzureADUserSupplier(passwordEncryptionService, testAzureADSettings.azureADSettings);
            UserAttributes userAttributes = dssAzureADUserSupplier.getUserAttributes(testAzureADSettings.userIdentity);
            // The resolved Azure AD attributes are mapped to this application's groups, so the
            // test result shows the groups the user would get.
            userAttributes.dkuGroupNames = userAuthenticationService.toDkuGroups(userAttributes, UserSourceType.AZURE_AD);

            writeJSON(resp, new AzureADTestSettingsResult(userAttributes));
        } catch (Exception e) {
            // Every exception in the try block, including one from the admin check, is written as
            // a result with connectionOK false instead of being passed to the caller.
            logger.info("Testing Azure AD failed", e);

                writeJSON(resp, new AzureADTestSettingsResult(new SerializedError(e, false)));
        }
    }

    @AuditedCall({"msgType", "admin-ldap-test-user-details"})
    @RequestMapping("/api/admin/test-ldap-get-user-details")
    public void testLdapGetUserDetails(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            LdapTestService.LdapRequest ldapRequest = JSON.parse(data, LdapTestService.LdapRequest.class);
            writeJSON(resp, ldapTestService.getUserDetails(ldapRequest));
        }
    }

    @AuditedCall({"msgType", "admin-read-apikeys"})
    @RequestMapping("/api/admin/publicapi/get-global-keys")
    public void getGlobalKeys(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            List<AbstractGlobalScopePublicAPIKey> keys = publicApiKeyService.listGlobalAPIKeys();
            // clearManagedKeyField is applied to each key before serialization. The other admin
            // key endpoints below do the same.
            keys.forEach(k -> k.clearManagedKeyField());
            writeJSON(resp, keys);
        }
    }

    @AuditedCall({"msgType", "admin-read-apikeys"})
    @RequestMapping("/api/admin/publicapi/get-global-key")
    public void getGlobalKey(HttpServletRequest req, HttpServletResponse resp, @RequestParam String keyId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            AbstractGlobalScopePublicAPIKey globalAPIKey = publicApiKeyService.getGlobalAPIKeyById(keyId);
            globalAPIKey.clearManagedKeyField();
            writeJSON(resp, globalAPIKey);
        }
    }

    @AuditedCall({"msgType", "admin-read-apikeys"})
    @RequestMapping("/api/admin/publicapi/get-global-key-details")
    public void getGlobalKeyDetails(HttpServletRequest req, HttpServletResponse resp, @RequestParam String key) throws IOException, DKUSecurityException {
        AbstractGlobalScopePublicAPIKey validApiKey = null;
        // The key may arrive encrypted. Decryption happens before the transaction, and the lookup
        // uses the decrypted value.
        String decryptedKey = passwordEncryptionService.decryptIfEncrypted(key);
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            PublicAPIKey apiKey = publicApiKeyService.getKey(decryptedKey);
            // Only global-scope keys are accepted. A null lookup result or a key of another type
            // leaves validApiKey null, and an illegal-argument error is thrown after the
            // transaction closes.
            if (apiKey instanceof AbstractGlobalScopePublicAPIKey) {
                validApiKey = (AbstractGlobalScopePublicAPIKey)apiKey;
                validApiKey.clearManagedKeyField();
            }
        }
        if (validApiKey == null) {
            throw ErrorContext.iae("Global API Key does not exist");
        }
        writeJSON(resp, validApiKey);
    }

    @AuditInline
    @RequestMapping("/api/admin/publicapi/create-global-key")
    @GovernAction(ActionType.GLOBAL_API_KEY_CREATE)
    public void createGlobalKey(HttpServletRequest req, HttpServletResponse resp, @RequestParam String key) throws Exception {
        AbstractGlobalScopePublicAPIKey keyObj = JSON.parse(key, AbstractGlobalScopePublicAPIKey.class);
        // The label check runs before the write transaction opens. A null, empty or
        // whitespace-only label is rejected.
        if (StringUtils.isBlank(keyObj.label)) {
            throw ErrorContext.iae("API key must have a label");
        }
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);
            // The service's returned object is the one sent to the client, and its id is used in
            // the commit message and the audit event.
            AbstractGlobalScopePublicAPIKey keyObj2 = publicApiKeyService.createGlobalAPIKey(keyObj);
            keyObj2.clearManagedKeyField();
            writeJSON(resp, keyObj2);
            t.commit("Created new public API Key, id: " + keyObj2.id);

            // The audit event is emitted only after the commit has returned, so a failed commit
            // produces no audit event.
            auditService.generic("admin-publicapi-key-create")
                .with("id", keyObj2.id)
                .emit();
        }
    }

    @AuditInline
    @RequestMapping("/api/admin/publicapi/save-global-key")
    @GovernAction(ActionType.GLOBAL_API_KEY_SAVE)
    public void saveGlobalKey(HttpServletRequest req, HttpServletResponse resp, @RequestParam String key) throws Exception {
        AbstractGlobalScopePublicAPIKey keyObj = JSON.parse(key, AbstractGlobalScopePublicAPIKey.class);
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);
            // The stored key to update is found by the id carried in the parsed payload.
            publicApiKeyService.updateGlobalAPIKeyById(keyObj);
            t.commit("Updated public API Key, id:" + keyObj.id);

            auditService.generic("admin-publicapi-key-save")
                .with("id", keyObj.id)
                .emit();
        }
    }

    @AuditInline
    @RequestMapping("/api/admin/publicapi/delete-global-key")
    @GovernAction(ActionType.GLOBAL_API_KEY_DELETE)
    public void deleteGlobalKey(HttpServletRequest req, HttpServletResponse resp, @RequestParam String keyId) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);
            // The service returns the deleted key, and its id goes into the commit message and the
            // audit event.
            AbstractGlobalScopePublicAPIKey foundKey = publicApiKeyService.deleteGlobalAPIKeyById(keyId);
            t.commit("Deleted public API Key, id:" + foundKey.id);

            auditService.generic("admin-publicapi-key-delete")
                .with("id", foundKey.id)
                .emit();
        }
    }

    @AuditedCall({"msgType", "admin-update-apikeys-lifetime"})
    @RequestMapping("/api/admin/publicapi/update-api-keys-lifetime")
    public void updateApiKeysLifetime(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);
            // Takes no parameters. The update covers the stored API keys inside this write
            // transaction.
            publicApiKeyService.updateApiKeysLifetime();
            t.commit("Update existing API Keys lifetime");
        }
    }

    /**
     * Request body of testAzureADSettings: the Azure AD settings under test, and the identity
     * whose attributes are looked up with them.
     */
    public static class TestAzureADSettings {
        public AzureADSettings azureADSettings;
        public UserIdentity userIdentity;
    }

    private static final Logger logger = Logger.getLogger(ConfigurationController.class);

    @Autowired
    private IPermissionsService permissionsService;
    /**
     * Unlike the admin key endpoints, any logged-in user may call this. Keys pass through
     * PublicGlobalAPIKey::build before they are returned.
     */
    @AuditedCall({"msgType", "read-apikeys"})
    @RequestMapping("/api/publicapi/get-global-keys")
    public void getPublicGlobalKeys(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            GeneralSettingsDAO.GeneralSettings gs = generalSettingsService.read();
            List<PublicGlobalAPIKey> apiKeys = Collections.emptyList();
            // When the security settings restrict users and groups visibility and the caller is
            // not a Govern architect, the list stays empty, so the client receives "[]".
            if (!gs.security.restrictUsersAndGroupsVisibility || permissionsService.isGovernArchitect(user)) {
                apiKeys = publicApiKeyService.listGlobalAPIKeys()
                        .stream()
                        .map(PublicGlobalAPIKey::build)
                        .collect(Collectors.toList());
            }
            writeJSON(resp, apiKeys);
        }
    }
}
