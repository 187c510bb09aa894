/*
 * Serves the automatic governance configuration of artifacts through six endpoints: the effective
 * configuration with its resolved parent, the artifact's own effective settings, the
 * instance-level configuration, save, delete, and queueing a governance run. Each handler resolves
 * the mandatory user in a short read transaction, then delegates to the configuration service or
 * the queue coordinator. Only get-self-effective relies on @AuditedCall. The rest are marked
 * @AuditInline and emit their own events under a fixed type string, plus a failure event for the
 * same type from a catch around the whole body before rethrowing. Save, delete and trigger-run
 * also carry a @GovernAction type.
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
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.InstanceAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfigurationWithResolvedParent;
import com.daltetra.gh.core.models.governance.EffectiveGovernanceSettings;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.services.governance.IGovernanceQueueCoordinatorService;
import com.daltetra.gh.core.services.governance.config.IAutoGovernanceConfigurationService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ArtifactAutoGovernanceConfigurationController extends DIPInternalControllerBase {

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private IAutoGovernanceConfigurationService autoGovernanceConfigurationService;

    /**
     * Used only by triggerGovernanceRun; every other endpoint goes through the configuration
     * service.
     */
    @Autowired
    private IGovernanceQueueCoordinatorService governanceQueueCoordinatorService;

    /**
     * The success event is emitted before the lookup. A lookup that throws therefore leaves both a
     * generic and a failure event for the same type, while a failed authentication leaves only the
     * failure event.
     */
    @AuditInline
    @RequestMapping(value = "/api/artifact-autogovernance-config/get-effective", method = RequestMethod.GET)
    public @ResponseBody ArtifactAutoGovernanceConfigurationWithResolvedParent getEffectiveAutogovernConfiguration(HttpServletRequest req, @RequestParam String artifactId) throws Exception {

        String getAuditTrailServiceType = "dss-auto-govern-configuration-get-effective";

        try {
            AuthCtx authCtx = null;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }

            auditTrailService.generic(getAuditTrailServiceType).with("artifactId", artifactId).emit();

            // Returns the configuration together with its resolved parent, unlike
            // get-self-effective, which returns an EffectiveGovernanceSettings.
            ArtifactAutoGovernanceConfigurationWithResolvedParent dssAutoGovernConfiguration = autoGovernanceConfigurationService.getAutoGovernanceConfigurationWithResolvedParent(authCtx, artifactId);

            return dssAutoGovernConfiguration;
        } catch (Exception e) {
            auditTrailService.failure(getAuditTrailServiceType, e).emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "dss-auto-govern-configuration-get-self-effective", "artifactId", "${artifactId}"})
    @RequestMapping(value = "/api/artifact-autogovernance-config/get-self-effective", method = RequestMethod.GET)
    public @ResponseBody EffectiveGovernanceSettings getSelfEffectiveAutogovernConfiguration(HttpServletRequest req, @RequestParam String artifactId) throws Exception {
        AuthCtx authCtx = null;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        return autoGovernanceConfigurationService.getEffectiveConfigurationForArtifact(authCtx, artifactId);
    }

    /**
     * Takes no artifact id. The generic event carries no extra fields and is emitted before the
     * instance configuration is fetched, so a fetch failure also produces both events.
     */
    @AuditInline
    @RequestMapping(value = "/api/artifact-autogovernance-config/get-instance", method = RequestMethod.GET)
    public @ResponseBody InstanceAutoGovernanceConfiguration getInstanceAutogovernConfiguration(HttpServletRequest req) throws Exception {

        String getAuditTrailServiceType = "dss-auto-govern-configuration-get-instance";

        try {
            AuthCtx authCtx = null;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }

            auditTrailService.generic(getAuditTrailServiceType).emit();

            InstanceAutoGovernanceConfiguration dssAutoGovernConfiguration = autoGovernanceConfigurationService.getInstanceAutoGovernanceConfiguration(authCtx);

            return dssAutoGovernConfiguration;
        } catch (Exception e) {
            auditTrailService.failure(getAuditTrailServiceType, e).emit();
            throw e;
        }
    }

    /**
     * Audit order differs from the getters: the success event is emitted only after the upsert
     * returns, so a rejected save produces just the failure event. The audited artifactId is read
     * from the submitted configuration, not from the returned one.
     */
    @AuditInline
    @GovernAction(ActionType.ARTIFACT_AUTOGOVERNANCE_CONFIG_UPDATE)
    @RequestMapping(value = "/api/artifact-autogovernance-config/save", method = RequestMethod.PUT)
    public @ResponseBody ArtifactAutoGovernanceConfigurationWithResolvedParent upsertAutogovernConfiguration(HttpServletRequest req, @RequestParam ArtifactAutoGovernanceConfiguration artifactAutoGovernanceConfiguration) throws Exception {
        String putAuditTrailServiceType = "dss-auto-govern-configuration-save";

        try {
            AuthCtx authCtx = null;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }

            // The result has the same shape as get-effective: the stored configuration with its
            // parent resolved.
            ArtifactAutoGovernanceConfigurationWithResolvedParent updatedDSSArtifactAutoGovernConfiguration = autoGovernanceConfigurationService.upsertConfigurationForArtifact(authCtx, artifactAutoGovernanceConfiguration);

            auditTrailService.generic(putAuditTrailServiceType).with("artifactId", artifactAutoGovernanceConfiguration.artifactId).emit();

            return updatedDSSArtifactAutoGovernConfiguration;

        } catch (Exception e) {
            auditTrailService.failure(putAuditTrailServiceType, e).emit();
            throw e;
        }
    }

    /**
     * As with save, success is recorded only after the delete returns. The method returns nothing,
     * so normal completion is the only success signal the client gets.
     */
    @AuditInline
    @GovernAction(ActionType.ARTIFACT_AUTOGOVERNANCE_CONFIG_DELETE)
    @RequestMapping(value = "/api/artifact-autogovernance-config/delete", method = RequestMethod.DELETE)
    public @ResponseBody void deleteAutogovernConfiguration(HttpServletRequest req, @RequestParam String artifactId) throws Exception {

        String deleteAuditTrailServiceType = "dss-auto-govern-configuration-delete";

        try {
            AuthCtx authCtx = null;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }

            autoGovernanceConfigurationService.deleteConfigurationForArtifact(authCtx, artifactId);

            auditTrailService.generic(deleteAuditTrailServiceType).with("artifactId", artifactId).emit();

        } catch (Exception e) {
            auditTrailService.failure(deleteAuditTrailServiceType, e).emit();
            throw e;
        }

    }

    @AuditInline
    @RequestMapping(value = "/api/artifact-autogovernance-config/trigger-run", method = RequestMethod.POST)
    public @ResponseBody
    @GovernAction(ActionType.ARTIFACT_AUTOGOVERNANCE_TRIGGER)
    void triggerGovernanceRun(HttpServletRequest req, @RequestParam String artifactId) throws Exception {
        String getAuditTrailServiceType = "dss-auto-govern-configuration-trigger-run";

        try {
            AuthCtx authCtx = null;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }

            // Hands the run to the governance queue coordinator. The endpoint returns as soon as
            // this call returns, and nothing in this method waits for the run itself.
            governanceQueueCoordinatorService.triggerArtifactGovernanceRun(authCtx, artifactId);

            auditTrailService.generic(getAuditTrailServiceType).with("artifactId", artifactId).emit();
        } catch (Exception e) {
            auditTrailService.failure(getAuditTrailServiceType, e).emit();
            throw e;
        }

    }

}
