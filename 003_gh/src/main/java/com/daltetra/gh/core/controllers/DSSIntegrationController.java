/*
 * Lets users govern artifacts, show or hide them, and read related projects and Daltetra source
 * objects. Each handler first resolves the caller's AuthCtx inside a short read transaction. The
 * handler then calls a governance service with that context: manualGovernanceService for govern,
 * dssIntegrationService for everything else. The two single-artifact write handlers record their
 * own audit entries for success and failure. The other handlers declare their audit fields in an
 * @AuditedCall array, whose ${...} entries name the handler's parameters.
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
import com.daltetra.gh.core.models.dss.DaltetraDeploymentSourceObjects;
import com.daltetra.gh.core.models.dss.DaltetraSourceObjects;
import com.daltetra.gh.core.models.governance.ManualGovernanceSettings;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.services.dss.govern.IDSSIntegrationService;
import com.daltetra.gh.core.services.governance.manual.IManualGovernanceService;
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

/**
 * Endpoints linking governed artifacts to Daltetra objects. Every handler resolves the calling user
 * first, so a request with no authenticated user fails before any service work.
 */
@Controller
public class DSSIntegrationController extends DIPInternalControllerBase {

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    /**
     * Only govern calls this service; every other handler in this class goes through
     * dssIntegrationService.
     */
    @Autowired
    private IManualGovernanceService manualGovernanceService;

    @Autowired
    private IDSSIntegrationService dssIntegrationService;

    /**
     * Applies the user's manual governance settings to one artifact. The response is built from
     * the artifactId sent in the request, not from anything the service returns, so it echoes the
     * id the client asked about.
     */
    @AuditInline
    @RequestMapping(value = "/api/dss/govern", method = RequestMethod.POST)
    @GovernAction(ActionType.GOVERN_ARTIFACT)
    @ResponseBody
    public ArtifactDescription govern(HttpServletRequest req, @RequestParam String artifactId, @RequestParam ManualGovernanceSettings manualGovernanceSettings) throws Exception {
        try {
            AuthCtx authCtx;
            // The read transaction covers only the user lookup. Try-with-resources closes it
            // before the governance call, so that call runs outside it.
            try (Transaction _t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            manualGovernanceService.governArtifactFromUserInput(authCtx, artifactId, manualGovernanceSettings);
            // Emitted only after the service returns normally. If emitting this record throws, the
            // catch below also records a failure for the same request.
            auditTrailService.generic("dss-govern")
                    .with("artifactId", artifactId)
                    .emit();
            return ArtifactDescription.build(artifactId);
        } catch (Exception e) {
            auditTrailService.failure("dss-govern", e)
                    .emit();
            throw e;
        }
    }


    /**
     * Sets or clears the hidden flag on one artifact. Both outcomes are audited inline in the same
     * way as govern, and the success record also stores the hidden value.
     */
    @AuditInline
    @RequestMapping(value = "/api/dss/set-visibility", method = RequestMethod.POST)
    @GovernAction(ActionType.GOVERN_VISIBILITY_UPDATE)
    @ResponseBody
    public ArtifactDescription setVisibility(HttpServletRequest req, @RequestParam String artifactId, @RequestParam Boolean hidden) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction _t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            dssIntegrationService.setArtifactVisibility(authCtx, artifactId, hidden);
            auditTrailService.generic("dss-set-visibility")
                    .with("artifactId", artifactId)
                    .with("hidden", hidden.booleanValue())
                    .emit();
            return ArtifactDescription.build(artifactId);
        } catch (Exception e) {
            auditTrailService.failure("dss-set-visibility", e)
                    .emit();
            throw e;
        }
    }

    /**
     * Batch form of setVisibility, audited through the annotation instead of inline. Each element
     * the service returns is mapped through ArtifactDescription.build. The response's size and
     * order therefore follow the service's result, and an empty result gives an empty list.
     */
    @AuditedCall({"msgType", "dss-set-multiple-visibilities", "artifactIds", "${artifactIds}", "hidden", "${hidden}"})
    @RequestMapping(value = "/api/dss/set-multiple-visibilities", method = RequestMethod.POST)
    @GovernAction(ActionType.GOVERN_MULTIPLE_VISIBILITIES_UPDATE)
    @ResponseBody
    public List<ArtifactDescription> setMultipleVisibilities(HttpServletRequest req, @RequestParam List<String> artifactIds, @RequestParam Boolean hidden) throws Exception {
        AuthCtx authCtx;
        try (Transaction _t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return dssIntegrationService.setArtifactVisibilities(authCtx, artifactIds, hidden).stream().map(ArtifactDescription::build).collect(Collectors.toList());
    }

    @AuditedCall({"msgType", "list-related-projects", "artifactId", "${artifactId}"})
    @RequestMapping(value = "/api/dss/list-related-projects", method = RequestMethod.GET)
    @ResponseBody
    public List<UIArtifact> listRelatedProjects(HttpServletRequest req, @RequestParam String artifactId) throws Exception {
        AuthCtx authCtx;
        try (Transaction _t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return dssIntegrationService.listRelatedProjects(authCtx, artifactId);
    }

    /**
     * Read-only; it returns the Daltetra source objects the service resolves for one artifact.
     */
    @AuditedCall({"msgType", "get-daltetra-sources", "artifactId", "${artifactId}"})
    @RequestMapping(value = "/api/dss/get-daltetra-sources", method = RequestMethod.GET)
    @ResponseBody
    public DaltetraSourceObjects getDaltetraSources(HttpServletRequest req, @RequestParam String artifactId) throws Exception {
        AuthCtx authCtx;
        try (Transaction _t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return dssIntegrationService.getDaltetraSources(authCtx, artifactId);
    }

    /**
     * Read-only; the deployment counterpart of getDaltetraSources for one artifact.
     */
    @AuditedCall({"msgType", "get-daltetra-deployment-sources", "artifactId", "${artifactId}"})
    @RequestMapping(value = "/api/dss/get-daltetra-deployment-sources", method = RequestMethod.GET)
    @ResponseBody
    public DaltetraDeploymentSourceObjects getDaltetraDeploymentSources(HttpServletRequest req, @RequestParam String artifactId) throws Exception {
        AuthCtx authCtx;
        try (Transaction _t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return dssIntegrationService.getDaltetraDeploymentSources(authCtx, artifactId);
    }
}
