/*
 * Admin HTTP endpoints for the instance-wide default auto-governance configuration: reading it,
 * upserting it, and triggering a governance run. Each handler resolves the calling user's AuthCtx
 * inside a short read transaction and lets it close before delegating. The configuration service
 * and the queue coordinator are therefore called outside that transaction. Reads and saves go to
 * IAdminAutoGovernanceConfigurationService, while the trigger goes to
 * IGovernanceQueueCoordinatorService. Nothing is shared between handlers beyond the injected
 * services.
 */
package com.daltetra.gh.core.controllers.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.configuration.DefaultAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.services.governance.IGovernanceQueueCoordinatorService;
import com.daltetra.gh.core.services.governance.config.IAdminAutoGovernanceConfigurationService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class AdminAutoGovernanceConfigurationController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private IAdminAutoGovernanceConfigurationService adminAutoGovernanceConfigurationService;

    /**
     * Only triggerGovernanceRun uses this service; the other handlers go through the configuration
     * service.
     */
    @Autowired
    private IGovernanceQueueCoordinatorService governanceQueueCoordinatorService;

    /**
     * Unlike the other two handlers, this one has no GovernAction annotation, so a read carries
     * only the audit tag.
     */
    @AuditedCall({"msgType", "instance-auto-govern-configuration-get"})
    @RequestMapping(value = "/api/admin/autogovernance-config/get", method = RequestMethod.GET)
    public @ResponseBody
    DefaultAutoGovernanceConfiguration getInstanceAutogovernConfiguration(HttpServletRequest req) throws Exception {
        AuthCtx authCtx;
        // The transaction variable is named ignored because it is needed only to open and close
        // around getMandatoryUser.
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return adminAutoGovernanceConfigurationService.getInstanceDefaultAutoGovernConfiguration(authCtx);
    }

    @AuditedCall({"msgType", "instance-auto-govern-configuration-save"})
    @RequestMapping(value = "/api/admin/autogovernance-config/save", method = RequestMethod.PUT)
    @GovernAction(ActionType.INSTANCE_AUTOGOVERNANCE_CONFIG_UPDATE)
    public @ResponseBody
    DefaultAutoGovernanceConfiguration upsertAutogovernConfiguration(
            HttpServletRequest req,
            @RequestParam DefaultAutoGovernanceConfiguration defaultAutoGovernanceConfiguration
    ) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // One endpoint serves as an upsert, covering both a first save and later changes to the
        // configuration, and the configuration the service returns is sent back as the body.
        return adminAutoGovernanceConfigurationService.upsertInstanceDefaultAutoGovernConfiguration(authCtx, defaultAutoGovernanceConfiguration);
    }

    @AuditedCall({"msgType", "instance-auto-govern-configuration-trigger-run"})
    @RequestMapping(value = "/api/admin/autogovernance-config/trigger-run", method = RequestMethod.POST)
    @GovernAction(ActionType.INSTANCE_AUTOGOVERNANCE_TRIGGER)
    public @ResponseBody
    void triggerGovernanceRun(
            HttpServletRequest req
    ) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // Only the caller's AuthCtx is passed, since the run takes no request data, and the void
        // return means the client gets no payload.
        governanceQueueCoordinatorService.triggerInstanceGovernanceRun(authCtx);
    }
}
