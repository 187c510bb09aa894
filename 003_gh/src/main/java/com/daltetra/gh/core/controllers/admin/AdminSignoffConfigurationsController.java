/*
 * Admin HTTP endpoints that create, save and delete sign-off configurations, each keyed by a
 * blueprint version and a step id taken from the request parameters. Every handler resolves the
 * user in a read transaction closed before the service call, builds or checks the
 * SignoffConfigurationId, calls IAdminBlueprintVersionSignoffConfigurationsService and emits a
 * success audit entry carrying blueprint, version and step; any exception emits a failure entry
 * and is rethrown. The request parameters are the source of the key: create requires an empty body
 * id and fills it from them, and save requires a body id, when present, to agree with them.
 */
package com.daltetra.gh.core.controllers.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffConfigurationId;
import com.daltetra.gh.core.services.signoff.IAdminBlueprintVersionSignoffConfigurationsService;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class AdminSignoffConfigurationsController extends DIPInternalControllerBase {

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private IAdminBlueprintVersionSignoffConfigurationsService adminBlueprintVersionSignoffConfigurationsService;

    @AuditInline
    @RequestMapping(value = "/api/admin/signoff-configurations/create", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_CONFIGURATIONS_CREATE)
    @ResponseBody
    public SignoffConfiguration create(HttpServletRequest req,
                                       HttpServletResponse resp,
                                       @RequestParam BlueprintVersionId blueprintVersionId,
                                       @RequestParam String stepId,
                                       @RequestParam SignoffConfiguration signoffConfiguration) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }

            // Checked first because the following lines read and write signoffConfiguration.id.
            ValidatorUtils.validateThat(signoffConfiguration != null, "signoffConfiguration is mandatory");
            // A client-supplied id is rejected rather than ignored, so the key comes only from the
            // parameters; for example, blueprint version (b1, v2) and step s3 give the id built
            // from those three values.
            ValidatorUtils.validateThat(signoffConfiguration.id == null, "signoffConfiguration.id must not be set in creation");
            signoffConfiguration.id = SignoffConfigurationId.build(blueprintVersionId, stepId);

            // The configuration passed to the service already carries the id built from the
            // parameters.
            SignoffConfiguration createdSignoffConfiguration = adminBlueprintVersionSignoffConfigurationsService.createSignoffConfiguration(authCtx, signoffConfiguration);

            // The audit entry is built from the request parameters, not from the created
            // configuration, so it records the key the client asked for.
            auditTrailService.generic("signoff-configurations-create")
                    .with("blueprintId", blueprintVersionId.blueprintId)
                    .with("versionId", blueprintVersionId.versionId)
                    .with("stepId", stepId)
                    .emit();

            return createdSignoffConfiguration;
        } catch (Exception e) {
            auditTrailService.failure("signoff-configurations-create", e).emit();

            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/signoff-configurations/save", method = RequestMethod.PUT)
    @GovernAction(ActionType.SIGNOFF_CONFIGURATIONS_SAVE)
    @ResponseBody
    public SignoffConfiguration save(HttpServletRequest req,
                                     HttpServletResponse resp,
                                     @RequestParam BlueprintVersionId blueprintVersionId,
                                     @RequestParam String stepId,
                                     @RequestParam SignoffConfiguration signoffConfiguration) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }

            ValidatorUtils.validateThat(signoffConfiguration != null, "signoffConfiguration is mandatory");
            // When the body carries an id, every part must equal the parameters; with URL
            // blueprint b1, version v2 and step s3, and a body id with step s4, the step check
            // fails with its mismatch message.
            if (signoffConfiguration.id != null) {
                // Checked before the comparisons because the next two checks read fields of this
                // nested blueprintVersionId.
                ValidatorUtils.validateThat(signoffConfiguration.id.blueprintVersionId != null, "signoffConfiguration.id.blueprintVersionId is mandatory");
                // Objects.equals treats two nulls as equal, so a null blueprintId in both the URL
                // and the body passes this check.
                ValidatorUtils.validateThat(Objects.equals(signoffConfiguration.id.blueprintVersionId.blueprintId, blueprintVersionId.blueprintId), "blueprintIds in URL and Body don't match");
                ValidatorUtils.validateThat(Objects.equals(signoffConfiguration.id.blueprintVersionId.versionId, blueprintVersionId.versionId), "versionIds in URL and Body don't match");
                ValidatorUtils.validateThat(Objects.equals(signoffConfiguration.id.stepId, stepId), "stepIds in URL and Body don't match");
            } else {
                // Without a body id, save fills it from the parameters in the same way as create,
                // so the parameters alone decide which configuration is saved.
                signoffConfiguration.id = SignoffConfigurationId.build(blueprintVersionId, stepId);
            }

            SignoffConfiguration savedSignoffConfiguration = adminBlueprintVersionSignoffConfigurationsService.saveSignoffConfiguration(authCtx, signoffConfiguration);

            // As in create, the audited key comes from the parameters, which at this point match
            // the saved id.
            auditTrailService.generic("signoff-configurations-save")
                    .with("blueprintId", blueprintVersionId.blueprintId)
                    .with("versionId", blueprintVersionId.versionId)
                    .with("stepId", stepId)
                    .emit();

            return savedSignoffConfiguration;
        } catch (Exception e) {
            auditTrailService.failure("signoff-configurations-save", e).emit();

            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/signoff-configurations/delete", method = RequestMethod.DELETE)
    @GovernAction(ActionType.SIGNOFF_CONFIGURATIONS_DELETE)
    @ResponseBody
    public void delete(HttpServletRequest req,
                       HttpServletResponse resp,
                       @RequestParam BlueprintVersionId blueprintVersionId,
                       @RequestParam String stepId) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }

            // Delete takes no body; the id is rebuilt with the same SignoffConfigurationId.build
            // call used by create and save, so all three address the same key for the same
            // parameters.
            adminBlueprintVersionSignoffConfigurationsService.deleteSignoffConfiguration(authCtx, SignoffConfigurationId.build(blueprintVersionId, stepId));

            auditTrailService.generic("signoff-configurations-delete")
                    .with("blueprintId", blueprintVersionId.blueprintId)
                    .with("versionId", blueprintVersionId.versionId)
                    .with("stepId", stepId)
                    .emit();
        } catch (Exception e) {
            // Parameters are not echoed into the failure entry, only the message type and the
            // exception.
            auditTrailService.failure("signoff-configurations-delete", e).emit();

            throw e;
        }
    }
}
