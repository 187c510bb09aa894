/*
 * Admin endpoints that list, fetch, create, update and delete the signoff configuration attached
 * to a workflow step of one blueprint version. Every handler resolves the caller, builds the
 * identity from the URL segments, BlueprintVersionId from blueprint and version and then
 * SignoffConfigurationId with the step, and passes both to the signoff configurations service.
 * Return values are serialised by Spring through @ResponseBody, and auditing is declared per
 * handler with @AuditedCall placeholders for the path segments. Create demands that the body carry
 * no id and assigns it from the URL; save accepts a body id only if it equals the URL, otherwise
 * it fills the id in.
 */
package com.daltetra.gh.core.publicapi.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffConfigurationId;
import com.daltetra.gh.core.services.signoff.IAdminBlueprintVersionSignoffConfigurationsService;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.security.auth.MetaAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPIAdminSignoffConfigurationsController extends PublicAPIControllerBase {

	@Autowired
	private MetaAuthService authService;
	@Autowired
	private IAdminBlueprintVersionSignoffConfigurationsService adminBlueprintVersionSignoffConfigurationsService;

	@AuditedCall({ "msgType", "admin-signoff-configurations-list", "blueprintId", "${blueprintId}", "versionId", "${versionId}" })
	@RequestMapping(value = "/publicapi/admin/blueprint/{blueprintId}/version/{versionId}/signoffs", method = RequestMethod.GET)
	@ResponseBody	
	public List<SignoffConfiguration> list(HttpServletRequest req, HttpServletResponse resp, @PathVariable String blueprintId, @PathVariable String versionId)
			throws Exception {
		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		// The list is scoped to one blueprint version; no step id takes part.
		BlueprintVersionId blueprintVersionId = BlueprintVersionId.build(blueprintId, versionId);
		return adminBlueprintVersionSignoffConfigurationsService.getBlueprintVersionSignoffsConfigurations(authCtx, blueprintVersionId);
	}

	@AuditedCall({ "msgType", "admin-signoff-configuration-get", "blueprintId", "${blueprintId}", "versionId", "${versionId}", "stepId", "${stepId}" })
	@RequestMapping(value = "/publicapi/admin/blueprint/{blueprintId}/version/{versionId}/workflow/step/{stepId}/signoff", method = RequestMethod.GET)
	@ResponseBody
	public SignoffConfiguration get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String blueprintId, @PathVariable String versionId,
			@PathVariable String stepId) throws Exception {
		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		// One configuration is addressed by all three segments, e.g. blueprint b1, version v2,
		// step s3, nested as SignoffConfigurationId(BlueprintVersionId(b1, v2), s3).
		SignoffConfigurationId signoffConfigurationId = SignoffConfigurationId.build(BlueprintVersionId.build(blueprintId, versionId), stepId);
		return adminBlueprintVersionSignoffConfigurationsService.getSignoffConfiguration(authCtx, signoffConfigurationId);
	}

	@AuditedCall({ "msgType", "admin-signoff-configuration-create", "blueprintId", "${blueprintId}", "versionId", "${versionId}", "stepId", "${stepId}" })
	@RequestMapping(value = "/publicapi/admin/blueprint/{blueprintId}/version/{versionId}/workflow/step/{stepId}/signoff", method = RequestMethod.POST)
	@GovernAction(ActionType.SIGNOFF_CONFIGURATIONS_CREATE)
	@ResponseBody
	public SignoffConfiguration create(HttpServletRequest req, HttpServletResponse resp, @PathVariable String blueprintId, @PathVariable String versionId,
			@PathVariable String stepId) throws Exception {
		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		
		SignoffConfiguration signoffConfiguration = getRequestBodyAs(req, SignoffConfiguration.class);
		
		// This null check is a separate call because the next line reads signoffConfiguration.id,
		// and call arguments are evaluated before validateThat runs.
		ValidatorUtils.validateThat(signoffConfiguration != null, "signoffConfiguration is mandatory");
		ValidatorUtils.validateThat(signoffConfiguration.id == null, "signoffConfiguration.id must not be set in creation");
		// The id is built only from the URL, so the path alone decides which step the new
		// configuration belongs to.
		signoffConfiguration.id = SignoffConfigurationId.build(BlueprintVersionId.build(blueprintId, versionId), stepId);
		
		return adminBlueprintVersionSignoffConfigurationsService.createSignoffConfiguration(authCtx, signoffConfiguration);
	}

	@AuditedCall({ "msgType", "admin-signoff-configuration-save", "blueprintId", "${blueprintId}", "versionId", "${versionId}", "stepId", "${stepId}" })
	@RequestMapping(value = "/publicapi/admin/blueprint/{blueprintId}/version/{versionId}/workflow/step/{stepId}/signoff", method = RequestMethod.PUT)
	@GovernAction(ActionType.SIGNOFF_CONFIGURATIONS_SAVE)
	@ResponseBody
	public SignoffConfiguration save(HttpServletRequest req, HttpServletResponse resp, @PathVariable String blueprintId, @PathVariable String versionId,
			@PathVariable String stepId) throws Exception {
		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		
		SignoffConfiguration signoffConfiguration = getRequestBodyAs(req, SignoffConfiguration.class);
		
		ValidatorUtils.validateThat(signoffConfiguration != null, "signoffConfiguration is mandatory");
		
		// A body id is optional on save: when present every part must equal the URL, when absent
		// it is filled from the URL as on create.
		if (signoffConfiguration.id != null) {
			// Checked first because the comparisons below dereference blueprintVersionId.
			ValidatorUtils.validateThat(signoffConfiguration.id.blueprintVersionId != null, "signoffConfiguration.id.blueprintVersionId is mandatory");
			// Objects.equals treats null as an ordinary value, so a null part in the body fails
			// against a URL segment; URL b1/v2/s3 with body id (b1, v9, s3) fails with "versionIds
			// in URL and Body don't match".
			ValidatorUtils.validateThat(Objects.equals(signoffConfiguration.id.blueprintVersionId.blueprintId, blueprintId), "blueprintIds in URL and Body don't match");
			ValidatorUtils.validateThat(Objects.equals(signoffConfiguration.id.blueprintVersionId.versionId, versionId), "versionIds in URL and Body don't match");
			ValidatorUtils.validateThat(Objects.equals(signoffConfiguration.id.stepId, stepId), "stepIds in URL and Body don't match");
		} else {
			signoffConfiguration.id = SignoffConfigurationId.build(BlueprintVersionId.build(blueprintId, versionId), stepId);
		}

		return adminBlueprintVersionSignoffConfigurationsService.saveSignoffConfiguration(authCtx, signoffConfiguration);
	}

	@AuditedCall({ "msgType", "admin-signoff-configuration-delete", "blueprintId", "${blueprintId}", "versionId", "${versionId}", "stepId", "${stepId}" })
	@RequestMapping(value = "/publicapi/admin/blueprint/{blueprintId}/version/{versionId}/workflow/step/{stepId}/signoff", method = RequestMethod.DELETE)
	@GovernAction(ActionType.SIGNOFF_CONFIGURATIONS_DELETE)
	@ResponseBody
	public void delete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String blueprintId, @PathVariable String versionId,
			@PathVariable String stepId) throws Exception {
		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		// The id is rebuilt from the path as in get, and no request body is read.
		adminBlueprintVersionSignoffConfigurationsService.deleteSignoffConfiguration(authCtx, SignoffConfigurationId.build(BlueprintVersionId.build(blueprintId, versionId), stepId));
	}
}
