/*
 * Exposes admin-only HTTP endpoints under /publicapi/admin for global API keys, server logs,
 * general settings, the nodes directory, custom audit events, config cache invalidation and node
 * identity. Read endpoints open a read transaction, resolve the caller from a ticket or key and
 * check admin rights before doing their work. Write endpoints open a write transaction bound to
 * the request, check the transaction's user, apply the change through a service and commit with a
 * message. Key endpoints strip the managed key field before returning a key, and key writes emit
 * their own success or failure audit event, while other endpoints rely on the audit annotation.
 */
package com.daltetra.gh.server.api;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.ApiKeyUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.directory.NodesDirectoryService;
import com.daltetra.gh.security.GHAuthCtx;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.security.auth.MetaAuthService;
import com.daltetra.gh.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.gh.server.api.auth.PublicAPIKeysService;
import com.daltetra.gh.server.services.BackendTransactionService;
import com.daltetra.gh.server.services.GeneralSettingsService;
import com.daltetra.gh.server.services.GraphiteReportingService;
import com.daltetra.gh.server.services.LogsService;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Each handler starts with an admin check, except the common-files cache invalidation, which skips
 * it when the request has a valid shared secret.
 */
@Controller
@RequestMapping(value = "/publicapi/admin")
public class PublicApiAdminController extends PublicAPIControllerBase {

    @Autowired
    private LogsService logsService;

    @Autowired
    private PublicAPIKeysService publicApiKeyService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private SharedSecretAuthService sharedSecretAuthService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @Autowired
    private GeneralSettingsService generalSettingsService;

    @Autowired
    private GraphiteReportingService graphiteReportingService;

    @Autowired
    private NodesDirectoryService nodesDirectoryService;


    // CRUD public API keys (Global)
    @AuditedCall(value = {"msgType", "publicapi-keys-list"})
    @RequestMapping(value = {"/global-api-keys", "/globalAPIKeys"}, method = RequestMethod.GET)
    @ResponseBody
    public List<AbstractGlobalScopePublicAPIKey> listGlobalKeys(HttpServletRequest req) throws Exception {
        // The transaction stays open across the check, the listing and the field clearing, so the
        // whole result comes from one read.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            List<AbstractGlobalScopePublicAPIKey> globalScopePublicAPIKeys = publicApiKeyService.listGlobalAPIKeys();
            // Clears the managed key field on every returned key, so the list never exposes that
            // field.
            globalScopePublicAPIKeys.forEach(AbstractGlobalScopePublicAPIKey::clearManagedKeyField);
            return globalScopePublicAPIKeys;
        }
    }

    @AuditedCall(value = {"msgType", "publicapi-key-get", "key", "${key}"})
    @Deprecated
    @RequestMapping(value = "/globalAPIKeys/{key:.+}", method = RequestMethod.GET)
    @ResponseBody
    public AbstractGlobalScopePublicAPIKey getGlobalKeyByKey(HttpServletRequest req, @PathVariable String key) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            // Looks the key up by its key value from the URI; the id-based endpoint below does the
            // same lookup by id.
            AbstractGlobalScopePublicAPIKey globalAPIKey = publicApiKeyService.getGlobalAPIKeyFromKey(key);
            // Clears the field on the loaded object before it is returned.
            globalAPIKey.clearManagedKeyField();
            return globalAPIKey;
        }
    }

    @AuditedCall(value = {"msgType", "publicapi-key-get", "keyId", "${id}"})
    @RequestMapping(value = "/global-api-keys/{id:.+}", method = RequestMethod.GET)
    @ResponseBody
    public AbstractGlobalScopePublicAPIKey getGlobalKeyById(HttpServletRequest req, @PathVariable String id) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            AbstractGlobalScopePublicAPIKey globalAPIKey = publicApiKeyService.getGlobalAPIKeyById(id);
            globalAPIKey.clearManagedKeyField();
            return globalAPIKey;
        }
    }

    @AuditInline
    @RequestMapping(value = {"/global-api-keys","/globalAPIKeys"}, method = RequestMethod.POST)
    @GovernAction(ActionType.GLOBAL_API_KEY_CREATE)
    public void createGlobalKey(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam(defaultValue = "false") boolean forceKey) throws Exception {
        // The body is parsed before any transaction or permission check.
        AbstractGlobalScopePublicAPIKey gsKey = getRequestBodyAs(req, AbstractGlobalScopePublicAPIKey.class);
        // Without forceKey=true, a body that fills 'key' is rejected. With forceKey=true, any key
        // in the body is passed on to the create call.
        if (!forceKey) {
            require(gsKey.key == null, "You must not fill the 'key'");
        }
        // The outer try emits a failure audit event for any exception from the transaction, the
        // permission check or the create call, then rethrows it unchanged.
        try {
            try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
                permissionsService.checkAdmin(t.getUser());
                // Replaces gsKey with the object returned by the service, so the id and admin flag
                // used below describe the stored key.
                gsKey = publicApiKeyService.createGlobalAPIKey(gsKey);
                // Admin status is read from the created key before commit and clearing, so the
                // audit event records the rights the key was created with.
                boolean isAdmin = GHAuthCtx.forAPIKey(gsKey).isAdmin();
                t.commit("Created new global public API key");
                // Clearing happens after commit and before the response, so the stored key keeps
                // its value while the JSON written to the client does not contain it.
                gsKey.clearManagedKeyField(); // do not give the key
                writeJSON(resp, gsKey);
                // The success event is emitted only after commit and the response write. A failure
                // in either reaches the catch below instead.
                auditTrailService.generic("publicapi-key-create")
                                 .with("keyId", gsKey.id).with("isAdmin", isAdmin).emit();
            }
        } catch (Exception e) {
            auditTrailService.failure("publicapi-key-create", e).emit();
            throw e;
        }
    }

    /**
     * Applies only when API keys are not stored hashed: then the body's key must equal the stored
     * one exactly. With hashed keys, the body's key is not compared at all.
     */
    private void checkKeyInBody(AbstractGlobalScopePublicAPIKey newKey, AbstractGlobalScopePublicAPIKey oldKey){
        if (!ApiKeyUtils.useHashedApiKeys()) {
            require(oldKey.key.equals(newKey.key), "Existing 'key' mismatch vs Body");
        }
    }

    @AuditInline
    @Deprecated
    @RequestMapping(value = "/globalAPIKeys/{key:.+}", method = RequestMethod.PUT)
    @GovernAction(ActionType.GLOBAL_API_KEY_SAVE)
    public void updateGlobalKeyByKey(HttpServletRequest req, @PathVariable String key) throws Exception {
        AbstractGlobalScopePublicAPIKey gsKey = getRequestBodyAs(req, AbstractGlobalScopePublicAPIKey.class);
        // Runs before the try, so a body without 'key' fails without the failure audit event.
        require(gsKey.key != null, "No 'key' in body");
        try {
            try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
                permissionsService.checkAdmin(t.getUser());
                // Loads the stored key by the body's id, including its secret, so the URI key can
                // be checked against it.
                AbstractGlobalScopePublicAPIKey globalAPIKey = publicApiKeyService.getGlobalAPIKeyByIdWithSecret(gsKey.id);
                // The URI key must match the stored secret of the key named by the body's id. This
                // stops a body id from redirecting the update to another key.
                require(ApiKeyUtils.compareKeySecret(key, globalAPIKey.getKey()), "'key' mismatch URI vs Body");
                checkKeyInBody(gsKey, globalAPIKey);
                // The update is addressed by the stored key value, not by the raw URI string.
                publicApiKeyService.updateGlobalAPIKeyByKey(globalAPIKey.getKey(), gsKey);
                // Admin status is taken from the request body, not from the stored key, so the
                // audit event shows the rights as edited.
                boolean isAdmin = GHAuthCtx.forAPIKey(gsKey).isAdmin();
                t.commit("Updated global public API key");
                auditTrailService.generic("publicapi-key-edit")
                                 .with("keyId", gsKey.id).with("isAdmin", isAdmin).emit();
            }
        } catch (Exception e) {
            auditTrailService.failure("publicapi-key-edit", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/global-api-keys/{id:.+}", method = RequestMethod.PUT)
    @GovernAction(ActionType.GLOBAL_API_KEY_SAVE)
    public void updateGlobalKeyById(HttpServletRequest req,  @PathVariable String id) throws Exception {
        AbstractGlobalScopePublicAPIKey gsKey = getRequestBodyAs(req, AbstractGlobalScopePublicAPIKey.class);
        // The body's id must equal the URI id. This check runs outside the try, so a mismatch
        // throws without a failure audit event. A body with no id fails here as well.
        require(gsKey.id.equals(id), "'id' mismatch URI vs Body");
        try {
            try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
                permissionsService.checkAdmin(t.getUser());
                // Loads the stored key with its secret only to compare it with the body's key in
                // checkKeyInBody.
                AbstractGlobalScopePublicAPIKey globalAPIKey = publicApiKeyService.getGlobalAPIKeyByIdWithSecret(id);
                checkKeyInBody(gsKey, globalAPIKey);
                // Only the body is passed to the update, so the id it carries (checked equal to
                // the URI id) selects the key.
                publicApiKeyService.updateGlobalAPIKeyById(gsKey);
                boolean isAdmin = GHAuthCtx.forAPIKey(gsKey).isAdmin();
                t.commit("Updated global public API key");
                auditTrailService.generic("publicapi-key-edit")
                                 .with("keyId", gsKey.id).with("isAdmin", isAdmin).emit();
            }
        } catch (Exception e) {
            auditTrailService.failure("publicapi-key-edit", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/globalAPIKeys/{key:.+}", method = RequestMethod.DELETE)
    @GovernAction(ActionType.GLOBAL_API_KEY_DELETE)
    @Deprecated
    public void deleteGlobalKeyByKey(HttpServletRequest req, @PathVariable String key) throws Exception {
        try {
            try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
                permissionsService.checkAdmin(t.getUser());
                // Deletes by key value. The audit event below records that value, while the
                // id-based delete records the id.
                publicApiKeyService.deleteGlobalAPIKeyByKey(key);
                t.commit("Deleted global public API key");
                auditTrailService.generic("publicapi-key-delete")
                                 .with("key", key).emit();
            }
        } catch (Exception e) {
            auditTrailService.failure("publicapi-key-delete", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/global-api-keys/{id:.+}", method = RequestMethod.DELETE)
    @GovernAction(ActionType.GLOBAL_API_KEY_DELETE)
    public void deleteGlobalKeyById(HttpServletRequest req, @PathVariable String id) throws Exception {
        try {
            try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
                permissionsService.checkAdmin(t.getUser());
                publicApiKeyService.deleteGlobalAPIKeyById(id);
                t.commit("Deleted global public API key");
                auditTrailService.generic("publicapi-key-delete")
                                 .with("keyId", id).emit();
            }
        } catch (Exception e) {
            auditTrailService.failure("publicapi-key-delete", e).emit();
            throw e;
        }
    }

    @AuditedCall(value = {"msgType", "publicapi-logs-get"})
    @RequestMapping(value = "/logs", method = RequestMethod.GET)
    @ResponseBody
    public List<LogsService.LogDesc> listLogs(HttpServletRequest req) throws Exception {
        // The read transaction serves only the admin check; it is closed before the logs are
        // listed.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        return logsService.listLogs();
    }

    @AuditedCall(value = {"msgType", "publicapi-logs-get"})
    @RequestMapping(value = "/logs/**", method = RequestMethod.GET)
    @ResponseBody
    public LogsService.LogDesc getLog(HttpServletRequest req) throws Exception {
        String urlPrefix = "/logs/";
        // Takes the log name from the request path rather than a path variable, so names with
        // slashes work. For a path ending in /logs/a/b.log, indexOf finds the first "/logs/" and
        // the substring after it is "a/b.log".
        String logName = req.getServletPath();
        logName = logName.substring(logName.indexOf(urlPrefix) + urlPrefix.length());
        // The log name is derived before the admin check, but no log is read until the check
        // passes.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        try {
            return logsService.getLogContent(logName);
        } catch (FileNotFoundException e) {
            logger.error("Failed to load log file: " + logName, e);
            throw new NotFoundException("Failed to load log file: " + logName);
        }
    }

    @AuditedCall(value = {"msgType", "publicapi-general-settings-get"})
    @RequestMapping(value = "/general-settings", method = RequestMethod.GET)
    @ResponseBody
    public GeneralSettingsDAO.GeneralSettings getGeneralSettings(HttpServletRequest req) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            // Returned inside the read transaction, so the settings are read while it is open.
            return generalSettingsDAO.getUnsafe();
        }
    }

    @AuditedCall(value = {"msgType", "publicapi-general-settings-edit"})
    @RequestMapping(value = "/general-settings", method = RequestMethod.PUT)
    public void setGeneralSettings(HttpServletRequest req) throws Exception {
        // The body is parsed before the write transaction opens, so malformed JSON fails before
        // any permission check.
        GeneralSettingsDAO.GeneralSettings settings = getRequestBodyAs(req, GeneralSettingsDAO.GeneralSettings.class);
        new InfoMessage.InfoMessages();
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkAdmin(t.getUser());
            authService.getTicketOrKey(req);
            // Saves on behalf of the transaction's user; the commit below makes it durable.
            generalSettingsService.save(t.getUser(), settings);
            t.commit("Saved general settings");
        }

        // Non-transactional stuff
        try (Transaction t = transactionService.beginRead()) {
            graphiteReportingService.restartReporterIfNeeded();
        }
    }

    @AuditedCall(value = {"msgType", "publicapi-nodes-directory-edit"})
    @RequestMapping(value = "/nodes-directory", method = RequestMethod.PUT)
    public void updateNodesDirectory(HttpServletRequest req,  HttpServletResponse resp) throws Exception {
        // The parsed directory is saved as given, replacing it through the service.
        NodesDirectory directory = getRequestBodyAs(req, NodesDirectory.class);
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkAdmin(t.getUser());
            nodesDirectoryService.saveNodesDirectory(directory);
            t.commit("Updated nodes directory");
        }
    }

    @AuditInline
    // Allows callers to generate a custom audit trail event, where msgType is not "generic" but something else
    // No effect at all on the system.
    @RequestMapping(value = {"/audit/custom/{customMsgType:.+}"}, method = {RequestMethod.POST, RequestMethod.PUT})
    public void logCustomAudit(HttpServletRequest req, @PathVariable String customMsgType) throws Exception {
        // Admin rights are required even though the event changes nothing else.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        // The body must parse as a JSON object. It is read only after the admin check and is
        // attached unchanged to the audit event.
        final JsonObject params = JSON.parse(req.getInputStream(), JsonObject.class);
        // The event type is always "custom"; the caller's type and parameters travel as fields of
        // that event.
        auditTrailService.generic("custom")
                         .with("customMsgType", customMsgType)
                         .with("customMsgParams", params)
                         .emit();
    }

    @AuditedCall(value = {"msgType", "publicapi-invalidate-config-common-files-cache"})
    @RequestMapping(value = "/invalidate-config-common-files-cache", method = RequestMethod.POST)
    public void invalidateConfigCommonFilesCache(HttpServletRequest req) throws Exception {
        // The command line calls this with the local shared secret; any other caller must be an admin.
        if (!sharedSecretAuthService.hasValidSharedSecret(req)) {
            try (Transaction t = transactionService.beginRead()) {
                AuthCtx authCtx = authService.getTicketOrKey(req);
                permissionsService.checkAdmin(authCtx);
            }
        }
        // Invalidates each file in the common config list, one call per file.
        for (final String commonFile : BackendTransactionService.DKU_CONFIG_COMMON_FILES) {
            transactionService.invalidateCache(RelFile.fromPath(commonFile));
        }
    }

    @AuditedCall(value = {"msgType", "publicapi-invalidate-config-cache", "path", "${path}"})
    @RequestMapping(value = "/invalidate-config-cache", method = RequestMethod.POST)
    public void invalidateConfigCache(HttpServletRequest req, @RequestParam String path) throws Exception {
        // The read transaction is only for the admin check. The invalidation below runs after it
        // is closed.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        // The path parameter is required by the mapping and turned into a RelFile. Only that
        // file's cached entry is invalidated.
        transactionService.invalidateCache(RelFile.fromPath(path));
    }

    @AuditedCall(value = {"msgType", "publicapi-get-node-type", "path", "${path}"})
    @RequestMapping(value = "/get-node-type", method = RequestMethod.GET)
    @ResponseBody
    public String getNodeType(HttpServletRequest req) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        // Returns the enum constant name of the node type as a plain string body.
        ApplicationConfigurator.DSSNodeType nodeType = ApplicationConfigurator.getNodeType();
        return nodeType.name();
    }

    @AuditedCall(value = {"msgType", "publicapi-get-node-id"})
    @RequestMapping(value = "/get-node-id", method = RequestMethod.GET)
    @ResponseBody
    public String getNodeId(HttpServletRequest req) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        // Returns the node id as given by the application after the admin check passes.
        return DKUApp.getNodeId();
    }
}
