/*
 * Exposes HTTP endpoints under /api/user-config that return the calling user's configuration and
 * add, edit or delete that user's saved artifact filter configurations for a given page. Every
 * handler first resolves the caller with getMandatoryUser inside a short read transaction. It
 * closes that transaction before handing the AuthCtx to IUserConfigurationService, which does the
 * actual work. Get and delete declare their audit records through @AuditedCall. Add uses
 * @AuditInline and edit has no audit annotation; both emit their own success and failure events
 * through AuditTrailService. Add, edit and delete are also tagged with a GovernAction action type.
 */
package com.daltetra.gh.core.controllers;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.user_config.SavedArtifactFilterConfiguration;
import com.daltetra.gh.core.models.user_config.UserConfiguration;
import com.daltetra.gh.core.services.user_config.IUserConfigurationService;
import com.daltetra.gh.security.auth.UIAuthService;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class UserConfigurationController extends DIPInternalControllerBase {

    @Autowired
    private AuditTrailService auditTrailService;
    /**
     * Used only to open the read transactions that wrap the user lookup in each handler.
     */
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UIAuthService authService;
    @Autowired
    private IUserConfigurationService userConfigService;

    @AuditedCall(
        {"msgType", "user-config-get-config"})
    @RequestMapping(value = "/api/user-config/get-config", method = RequestMethod.GET)
    @ResponseBody
    public UserConfiguration getUserConfiguration(HttpServletRequest req) throws Exception {
        // Declared outside the try-with-resources so the resolved context stays usable after the
        // transaction closes; the service call therefore runs outside that read transaction.
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()){
            authCtx = authService.getMandatoryUser(req);
        }
        return userConfigService.getUserConfiguration(authCtx);
    }

    @AuditInline
    @RequestMapping(value = "/api/user-config/page-filter-config", method = RequestMethod.POST)
    @GovernAction(ActionType.USER_CONFIG_ADD_FILTER_CONFIG)
    @ResponseBody
    public UserConfiguration addFilterConfig(HttpServletRequest req, @RequestParam String pageId, @RequestParam SavedArtifactFilterConfiguration savedArtifactFilterConfiguration) throws Exception {
        // The outer try also covers the user lookup, so a failure to resolve the caller is
        // recorded as a failure event too.
        try {
            AuthCtx authCtx;
            try(Transaction t = transactionService.beginRead()){
                authCtx = authService.getMandatoryUser(req);
            }
            UserConfiguration userConfiguration = userConfigService.addPageFilter(authCtx, pageId, savedArtifactFilterConfiguration);
            // The success event is emitted only after addPageFilter returns, and it records the
            // page and the id of the submitted filter.
            auditTrailService.generic("user-config-add-filter-config").with("pageId", pageId).with("filterId", savedArtifactFilterConfiguration.id).emit();
            return userConfiguration;
        } catch (Exception e) {
            auditTrailService.failure("user-config-add-filter-config", e).emit();
            // The failure event is emitted first, then the same exception is rethrown unchanged,
            // so callers see the original error.
            throw e;
        }
    }

    @RequestMapping(value = "/api/user-config/page-filter-config", method = RequestMethod.PUT)
    @GovernAction(ActionType.USER_CONFIG_EDIT_FILTER_CONFIG)
    @ResponseBody
    public UserConfiguration editFilterConfig(HttpServletRequest req, @RequestParam String pageId, @RequestParam SavedArtifactFilterConfiguration savedArtifactFilterConfiguration) throws Exception {
        // Follows the same pattern as addFilterConfig, using editPageFilter and the edit message
        // type for both audit events.
        try {
            AuthCtx authCtx;
            try(Transaction t = transactionService.beginRead()){
                authCtx = authService.getMandatoryUser(req);
            }
            UserConfiguration userConfiguration = userConfigService.editPageFilter(authCtx, pageId, savedArtifactFilterConfiguration);
            auditTrailService.generic("user-config-edit-filter-config").with("pageId", pageId).with("filterId", savedArtifactFilterConfiguration.id).emit();
            return userConfiguration;
        } catch (Exception e) {
            auditTrailService.failure("user-config-edit-filter-config", e).emit();
            throw e;
        }
    }

    /**
     * The placeholders match the method's parameter names, pageId and
     * savedArtifactFilterConfigurationId, so the audit record carries the targeted page and filter
     * id.
     */
    @AuditedCall(
        {"msgType", "user-config-delete-filter-config", "pageId", "${pageId}", "filterId", "${savedArtifactFilterConfigurationId}"})
    @RequestMapping(value = "/api/user-config/page-filter-config", method = RequestMethod.DELETE)
    @GovernAction(ActionType.USER_CONFIG_DELETE_FILTER_CONFIG)
    @ResponseBody
    public void deleteFilterConfig(HttpServletRequest req, @RequestParam String pageId, @RequestParam String savedArtifactFilterConfigurationId) throws Exception {
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()){
            authCtx = authService.getMandatoryUser(req);
        }
        // Deletion identifies the filter by its id string alone rather than by a full
        // configuration object, and nothing is returned to the client.
        userConfigService.deletePageFilter(authCtx, pageId, savedArtifactFilterConfigurationId);
    }
}
