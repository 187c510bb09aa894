/*
 * Exposes one admin PUT endpoint that replaces the instance-wide default auto-governance
 * configuration. The request's user is resolved inside a short read transaction. That auth context
 * and the submitted configuration are then handed to the configuration service, and the
 * configuration the service returns becomes the response body through @ResponseBody. Success and
 * failure are each recorded in the audit trail under the same message type, and any exception is
 * rethrown after its failure record is emitted.
 */
package com.daltetra.gh.core.controllers.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.configuration.DefaultAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.history.ActionType;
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

    @Autowired private AuditTrailService auditTrailService;
    @Autowired private TransactionService transactionService;
    @Autowired private UIAuthService authService;
    @Autowired private IAdminAutoGovernanceConfigurationService adminAutoGovernanceConfigurationService;

    @AuditInline
    @RequestMapping(value = "/api/admin/autogovernance-config/save", method = RequestMethod.PUT)
    @ResponseBody
    @GovernAction(ActionType.INSTANCE_AUTOGOVERNANCE_CONFIG_UPDATE)
    public DefaultAutoGovernanceConfiguration upsertAutogovernConfiguration(HttpServletRequest req,
                                                                            @RequestParam DefaultAutoGovernanceConfiguration defaultAutoGovernanceConfiguration) throws Exception {
        // Both the success record and the failure record use this type, so the two outcomes of one
        // endpoint can be matched.
        String putAuditTrailServiceType = "instance-auto-govern-configuration-save";
        try {
            AuthCtx authCtx;
            // The read transaction spans only the user lookup; try-with-resources closes it before
            // the upsert, so the service call runs outside it.
            try(Transaction ignored = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }

            DefaultAutoGovernanceConfiguration updatedArtifactAutoGovernConfiguration = adminAutoGovernanceConfigurationService.upsertInstanceAutoGovernConfiguration(authCtx, defaultAutoGovernanceConfiguration);
            // Emitted only after the upsert returns without throwing; an exception skips this line
            // and goes to the catch instead.
            auditTrailService.generic(putAuditTrailServiceType).emit();
            return updatedArtifactAutoGovernConfiguration;
        } catch (Exception e) {
            // Rethrowing the same exception leaves the caller's error unchanged while still
            // leaving a failure entry.
            auditTrailService.failure(putAuditTrailServiceType, e).emit();
            throw e;
        }
    }
}
