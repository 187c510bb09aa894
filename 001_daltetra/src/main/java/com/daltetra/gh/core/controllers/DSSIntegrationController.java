/*
 * Serves three GET endpoints under /api/dss, each taking an artifactId and returning related
 * projects, source objects or deployment source objects. Auditing is declarative through
 * @AuditedCall pairs, each naming a message type and the artifactId placeholder. None of the
 * handlers catches exceptions, so failures from authentication or the service reach the caller
 * unchanged.
 */
package com.daltetra.gh.core.controllers;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.models.dss.DaltetraDeploymentSourceObjects;
import com.daltetra.gh.core.models.dss.DaltetraSourceObjects;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.services.dss.govern.IDSSIntegrationService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Read-only endpoints exposing Daltetra project and source relationships for an artifact. Each
 * resolves the mandatory user inside a short read transaction and then delegates with that
 * context, so per-user visibility rules live in the integration service.
 */
@Controller
public class DSSIntegrationController extends DIPInternalControllerBase {

    /**
     * Injected but not called by any handler here; auditing goes through the annotations instead.
     */
    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private IDSSIntegrationService dssIntegrationService;

    /**
     * The transaction wraps only user resolution and closes before listRelatedProjects is called.
     * The list is returned exactly as the service produced it.
     */
    @AuditedCall({"msgType", "list-related-projects", "artifactId", "${artifactId}"})
    @RequestMapping(value = "/api/dss/list-related-projects", method = RequestMethod.GET)
    public @ResponseBody List<UIArtifact> listRelatedProjects(HttpServletRequest req, @RequestParam String artifactId) throws Exception {
        AuthCtx authCtx = null;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        return dssIntegrationService.listRelatedProjects(authCtx, artifactId);
    }

    @AuditedCall({"msgType", "get-daltetra-sources", "artifactId", "${artifactId}"})
    @RequestMapping(value = "/api/dss/get-daltetra-sources", method = RequestMethod.GET)
    public @ResponseBody DaltetraSourceObjects getDaltetraSources(HttpServletRequest req, @RequestParam String artifactId) throws Exception {
        AuthCtx authCtx = null;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        return dssIntegrationService.getDaltetraSources(authCtx, artifactId);
    }

    /**
     * Deployment sources have their own result type, distinct from getDaltetraSources, but
     * identical authentication and audit handling.
     */
    @AuditedCall({"msgType", "get-daltetra-deployment-sources", "artifactId", "${artifactId}"})
    @RequestMapping(value = "/api/dss/get-daltetra-deployment-sources", method = RequestMethod.GET)
    public @ResponseBody DaltetraDeploymentSourceObjects getDaltetraDeploymentSources(HttpServletRequest req, @RequestParam String artifactId) throws Exception {
        AuthCtx authCtx = null;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        return dssIntegrationService.getDaltetraDeploymentSources(authCtx, artifactId);
    }


}
