/*
 * REST endpoints that read, save and delete per-artifact autogovernance configuration and read the
 * instance default, all through IAutoGovernanceConfigurationService. Every handler has the same
 * shape. It resolves the mandatory user inside a read transaction that closes before the service
 * call, then calls the service with that AuthCtx, then emits an audit event of its own type. Any
 * exception instead emits a failure event of that same type and is rethrown. Save and delete carry
 * GovernAction, so GovernActionContextAspect attaches their action type; the read endpoints get
 * UNKNOWN.
 */
package com.daltetra.gh.core.controllers;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfigurationWithSource;
import com.daltetra.gh.core.models.governance.InstanceAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.services.governance.config.IAutoGovernanceConfigurationService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller()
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
	 * <p>
	 * Retrieves the effective autogovern configuration of the
	 * {@link com.daltetra.gh.core.artifacts.interfaces.IGHArtifact} with identifier artifactId.
	 * </p>
	 * @param req the underlying {@link HttpServletRequest}
	 * @param artifactId user-provided artifact identifier
	 * @return the requested effective configuration
	 * @throws Exception
	 */
	@AuditInline
	@RequestMapping(value = "/api/artifact-autogovernance-config/get-effective", method = RequestMethod.GET)
	@ResponseBody
	public ArtifactAutoGovernanceConfigurationWithSource getEffectiveAutogovernConfiguration(
		HttpServletRequest req,
		@RequestParam String artifactId
	) throws Exception {
		// The success event is emitted before the service call. If the lookup then fails, both
		// this event and a failure event are sent.
		final String getAuditTrailServiceType = "dss-auto-govern-configuration-get-effective";
		try {
			AuthCtx authCtx;
			// Any exception from getMandatoryUser reaches the catch below and is audited as a
			// failure.
			try (Transaction ignored = transactionService.beginRead()) {
				authCtx = authService.getMandatoryUser(req);
			}
			// Records the artifactId exactly as the caller supplied it, before the service has
			// looked it up.
			auditTrailService.generic(getAuditTrailServiceType).with("artifactId", artifactId).emit();
			return autoGovernanceConfigurationService.getEffectiveConfigurationForArtifact(authCtx, artifactId);
		} catch (Exception e) {
			auditTrailService.failure(getAuditTrailServiceType, e).emit();
			throw e;
		}
	}

	/**
	 * <p>
	 * Retrieves the current value of the default autogvernance configuration (which applies for all artifacts
	 * without any specific configuration)
	 * </p>
	 * @param req the underlying {@link HttpServletRequest}
	 * @return the instance default autogovernance configuration
	 * @throws Exception
	 */
	@AuditInline
	@RequestMapping(value = "/api/artifact-autogovernance-config/get-instance", method = RequestMethod.GET)
	@ResponseBody
	public InstanceAutoGovernanceConfiguration getInstanceAutogovernConfiguration(
		HttpServletRequest req
	) throws Exception {
		// Same shape as the effective lookup, but the audit event carries no artifactId since the
		// method takes no artifact.
		final String getAuditTrailServiceType = "dss-instance-auto-govern-configuration-get";
		try {
			AuthCtx authCtx;
			try (Transaction ignored = transactionService.beginRead()) {
				authCtx = authService.getMandatoryUser(req);
			}
			auditTrailService.generic(getAuditTrailServiceType).emit();
			return autoGovernanceConfigurationService.getInstanceDefaultAutoGovernanceConfiguration(authCtx);
		} catch (Exception e) {
			auditTrailService.failure(getAuditTrailServiceType, e).emit();
			throw e;
		}
	}

	/**
	 * Returns, as a list, the effective configurations for the governed project given by
	 * artifactId. Like the single-artifact lookup, it is audited before the service call, under
	 * its own type.
	 */
	@AuditInline
	@RequestMapping(value = "/api/artifact-autogovernance-config/get-for-governed-project", method = RequestMethod.GET)
	@ResponseBody
	public List<ArtifactAutoGovernanceConfigurationWithSource> getAutogovernConfigurationListForGovernProject(
		HttpServletRequest req,
		@RequestParam String artifactId
	) throws Exception {
		final String getGovernProjectAuditTrailServiceType = "dss-auto-govern-configuration-get-govern-project";
		try {
			AuthCtx authCtx;
			try (Transaction ignored = transactionService.beginRead()) {
				authCtx = authService.getMandatoryUser(req);
			}
			auditTrailService.generic(getGovernProjectAuditTrailServiceType).with("artifactId", artifactId).emit();
			return autoGovernanceConfigurationService.getEffectiveConfigurationsForGovernProject(authCtx, artifactId);
		} catch (Exception e) {
			auditTrailService.failure(getGovernProjectAuditTrailServiceType, e).emit();
			throw e;
		}
	}

	/**
	 * <p>
	 * Sets the autogovernance configuration of an {@link com.daltetra.gh.core.artifacts.interfaces.IGHArtifact}
	 * Artifacts are identified by the artifactId field in the {@link ArtifactAutoGovernanceConfiguration} passed in the request.
	 * </p>
	 * @param req the underlying {@link HttpServletRequest}
	 * @param artifactAutoGovernanceConfiguration the configuration to set
	 * @return the created or updated configuration
	 * @throws Exception
	 */
	@AuditInline
	@RequestMapping(value = "/api/artifact-autogovernance-config/save", method = RequestMethod.PUT)
	@GovernAction(ActionType.ARTIFACT_AUTOGOVERNANCE_CONFIG_UPDATE)
	@ResponseBody
	public ArtifactAutoGovernanceConfigurationWithSource upsertAutogovernConfiguration(
		HttpServletRequest req,
		@RequestParam ArtifactAutoGovernanceConfiguration artifactAutoGovernanceConfiguration
	) throws Exception {
		final String putAuditTrailServiceType = "dss-auto-govern-configuration-save";
		try {
			AuthCtx authCtx;
			try (Transaction ignored = transactionService.beginRead()) {
				authCtx = authService.getMandatoryUser(req);
			}
			// Unlike the reads, the success event is emitted only after the upsert returns. A
			// failed upsert therefore yields only the failure event.
			ArtifactAutoGovernanceConfigurationWithSource updatedDSSArtifactAutoGovernConfiguration =
				autoGovernanceConfigurationService.upsertConfigurationForArtifact(authCtx, artifactAutoGovernanceConfiguration);
			// The artifactId logged comes from the submitted configuration, not from the returned
			// one.
			auditTrailService.generic(putAuditTrailServiceType).with("artifactId", artifactAutoGovernanceConfiguration.artifactId).emit();
			return updatedDSSArtifactAutoGovernConfiguration;
		} catch (Exception e) {
			auditTrailService.failure(putAuditTrailServiceType, e).emit();
			throw e;
		}
	}

	/**
	 * <p>
	 * Deletes the autogovernance configuration of an {@link com.daltetra.gh.core.artifacts.interfaces.IGHArtifact}
	 * identified by artifactId.
	 * </p>
	 * @param req the underlying {@link HttpServletRequest}
	 * @param artifactId user-provided artifact identifier
	 * @throws Exception
	 */
	@AuditInline
	@RequestMapping(value = "/api/artifact-autogovernance-config/delete", method = RequestMethod.DELETE)
	@GovernAction(ActionType.ARTIFACT_AUTOGOVERNANCE_CONFIG_DELETE)
	@ResponseBody
	public void deleteAutogovernConfiguration(
		HttpServletRequest req,
		@RequestParam String artifactId
	) throws Exception {
		final String deleteAuditTrailServiceType = "dss-auto-govern-configuration-delete";
		try {
			AuthCtx authCtx;
			try (Transaction ignored = transactionService.beginRead()) {
				authCtx = authService.getMandatoryUser(req);
			}
			// As in save, the success event follows the delete, so it is sent only when the delete
			// returns normally.
			autoGovernanceConfigurationService.deleteConfigurationForArtifact(authCtx, artifactId);
			auditTrailService.generic(deleteAuditTrailServiceType).with("artifactId", artifactId).emit();
		} catch (Exception e) {
			auditTrailService.failure(deleteAuditTrailServiceType, e).emit();
			throw e;
		}
	}

}
