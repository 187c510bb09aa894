/*
 * Handles manual governance of one artifact and bulk changes to artifact visibility. govern
 * resolves the user in a read transaction and calls the coordinator's manual governance. It then
 * audits inline: a governance-govern event on success, or a failure event before rethrowing.
 * setMultipleVisibilities audits through @AuditedCall and turns the hide service's results into
 * artifact descriptions. Both endpoints carry a @GovernAction type.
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
import com.daltetra.gh.core.models.artifacts.ArtifactDescription;
import com.daltetra.gh.core.models.governance.InputGovernanceSettings;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.services.governance.IGovernanceCoordinatorService;
import com.daltetra.gh.core.services.governance.hide.IGovernanceHideService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class GovernanceController extends DIPInternalControllerBase {

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private IGovernanceCoordinatorService governanceCoordinatorService;

    /**
     * Used only by setMultipleVisibilities; govern goes through the coordinator service.
     */
    @Autowired
    private IGovernanceHideService governanceHideService;

    /**
     * The catch covers authentication as well as manualGovern, so a failure in either yields a
     * failure event. A success event is written only after manualGovern returns.
     */
    @AuditInline
    @GovernAction(ActionType.GOVERN_ARTIFACT)
    @RequestMapping(value = "/api/governance/govern", method = RequestMethod.POST)
    public @ResponseBody ArtifactDescription govern(HttpServletRequest req,
                                                    @RequestParam String artifactId,
                                                    @RequestParam InputGovernanceSettings inputGovernanceSettings) throws Exception {

        try {
            AuthCtx authCtx = null;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            governanceCoordinatorService.manualGovern(authCtx, artifactId, inputGovernanceSettings);


            auditTrailService.generic("governance-govern").with("artifactId", artifactId).emit();
            // The response is built from the requested artifactId alone, not from anything
            // manualGovern produces.
            return ArtifactDescription.build(artifactId);
        } catch (Exception e) {
            auditTrailService.failure("governance-govern", e).emit();
            throw e;
        }

    }


    @AuditedCall({"msgType", "governance-set-multiple-visibilities", "artifactIds", "${artifactIds}", "hidden", "${hidden}"})
    @RequestMapping(value = "/api/governance/set-multiple-visibilities", method = RequestMethod.POST)
    @GovernAction(ActionType.GOVERN_MULTIPLE_VISIBILITIES_UPDATE)
    public @ResponseBody List<ArtifactDescription> setMultipleVisibilities(HttpServletRequest req,
                                                                          @RequestParam List<String> artifactIds,
                                                                          @RequestParam Boolean hidden) throws Exception {

        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        // One description is built for each element the hide service returns, in that order. The
        // response therefore reflects the service's result rather than echoing artifactIds
        // directly.
        return governanceHideService.setArtifactVisibilities(authCtx, artifactIds, hidden)
                    .stream()
                    .map(ArtifactDescription::build).collect(Collectors.toList());
    }
}
