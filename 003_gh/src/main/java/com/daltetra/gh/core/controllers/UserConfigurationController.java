/*
 * Exposes endpoints for reading the calling user's configuration and for adding, editing and
 * deleting saved artifact filter configurations kept per page. Every handler resolves the
 * mandatory user in a read transaction that is closed before IUserConfigurationService is called.
 * The three filter operations share one path and differ by HTTP method: POST adds, PUT edits and
 * DELETE removes. Add and edit return the updated UserConfiguration and emit their own audit
 * entries, with the page id and the filter's id, on success or failure; delete is audited through
 * its annotation and returns nothing.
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

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class UserConfigurationController extends DIPInternalControllerBase {

    /**
     * Used by addFilterConfig and editFilterConfig, which emit their audit entries themselves.
     */
    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UIAuthService authService;
    @Autowired
    private IUserConfigurationService userConfigService;

    @AuditedCall({"msgType", "user-config-get-config"})
    @RequestMapping(value = "/api/user-config/get-config", method = RequestMethod.GET)
    @ResponseBody
    public UserConfiguration getUserConfiguration(HttpServletRequest req) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return userConfigService.getUserConfiguration(authCtx);
    }

    /**
     * savedArtifactFilterConfiguration arrives as a request parameter converted into the model
     * type, and its id is what the audit entry records as filterId.
     */
    @AuditInline
    @RequestMapping(value = "/api/user-config/page-filter-config", method = RequestMethod.POST)
    @GovernAction(ActionType.USER_CONFIG_ADD_FILTER_CONFIG)
    @ResponseBody
    public UserConfiguration addFilterConfig(HttpServletRequest req, @RequestParam String pageId,
            @RequestParam SavedArtifactFilterConfiguration savedArtifactFilterConfiguration) throws Exception {
        // The try spans user resolution too, so any failure, including one raised while resolving
        // the user, produces a failure entry before the exception is rethrown.
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            UserConfiguration userConfiguration = userConfigService.addPageFilter(authCtx, pageId, savedArtifactFilterConfiguration);
            // Success is audited only after addPageFilter returns, and the updated configuration
            // is returned after that.
            auditTrailService.generic("user-config-add-filter-config")
                            .with("pageId", pageId)
                            .with("filterId", savedArtifactFilterConfiguration.id)
                            .emit();
            return userConfiguration;
        } catch (Exception e) {
            auditTrailService.failure("user-config-add-filter-config", e).emit();
            throw e;
        }
    }

    /**
     * Mirrors addFilterConfig on the same path with PUT, calling editPageFilter and auditing under
     * its own message type; it carries no audit annotation and relies on the inline entries below.
     */
    @RequestMapping(value = "/api/user-config/page-filter-config", method = RequestMethod.PUT)
    @GovernAction(ActionType.USER_CONFIG_EDIT_FILTER_CONFIG)
    @ResponseBody
    public UserConfiguration editFilterConfig(HttpServletRequest req, @RequestParam String pageId,
            @RequestParam SavedArtifactFilterConfiguration savedArtifactFilterConfiguration) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            UserConfiguration userConfiguration = userConfigService.editPageFilter(authCtx, pageId, savedArtifactFilterConfiguration);
            auditTrailService.generic("user-config-edit-filter-config")
                            .with("pageId", pageId)
                            .with("filterId", savedArtifactFilterConfiguration.id)
                            .emit();
            return userConfiguration;
        } catch (Exception e) {
            // The failure entry names the edit operation and the exception, and then the exception
            // propagates.
            auditTrailService.failure("user-config-edit-filter-config", e).emit();
            throw e;
        }
    }

    /**
     * The audit entry's filterId is filled from the savedArtifactFilterConfigurationId parameter,
     * matching the key used by add and edit.
     */
    @AuditedCall({"msgType", "user-config-delete-filter-config", "pageId", "${pageId}", "filterId", "${savedArtifactFilterConfigurationId}"})
    @RequestMapping(value = "/api/user-config/page-filter-config", method = RequestMethod.DELETE)
    @GovernAction(ActionType.USER_CONFIG_DELETE_FILTER_CONFIG)
    @ResponseBody
    public void deleteFilterConfig(HttpServletRequest req, @RequestParam String pageId,
            @RequestParam String savedArtifactFilterConfigurationId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // Nothing is written back, because the method returns void.
        userConfigService.deletePageFilter(authCtx, pageId, savedArtifactFilterConfigurationId);
    }
}
