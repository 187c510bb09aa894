/*
 * REST endpoints that read, create, save and delete the role assignments of one artifact through
 * IArtifactRoleAssignmentsService. Each first resolves the mandatory user in a read transaction
 * that is closed before the service call. get, getOrNull and delete declare their audit message
 * type and an artifactId template through AuditedCall. create and save are marked AuditInline and
 * emit their success or failure events themselves. The three mutating endpoints carry
 * GovernAction, so GovernActionContextAspect attaches their action type.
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
import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;
import com.daltetra.gh.core.services.roles_and_permissions.assignments.IArtifactRoleAssignmentsService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller()
public class ArtifactRoleAssignmentsController extends DIPInternalControllerBase {

	@Autowired
	private AuditTrailService auditTrailService;

	@Autowired
	private TransactionService transactionService;

	@Autowired
	private UIAuthService authService;

	@Autowired
	private IArtifactRoleAssignmentsService artifactRoleAssignmentsService;

	@AuditedCall({"msgType", "artifact-role-assignments-get", "artifactId", "${artifactId}"})
	@RequestMapping(value = "/api/artifact-role-assignments/get", method = RequestMethod.GET)
	@ResponseBody
	public ArtifactRoleAssignments get(HttpServletRequest req, @RequestParam String artifactId)
	throws Exception {
		AuthCtx authCtx;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
		}
		// No inline failure event here: a service exception propagates as is, and auditing rests
		// on the AuditedCall annotation alone.
		return artifactRoleAssignmentsService.getArtifactRoleAssignments(authCtx, artifactId);
	}

	/**
	 * Identical to get except for the OrNull service method it calls.
	 */
	@AuditedCall({"msgType", "artifact-role-assignments-get-or-null", "artifactId", "${artifactId}"})
	@RequestMapping(value = "/api/artifact-role-assignments/get-or-null", method = RequestMethod.GET)
	@ResponseBody
	public ArtifactRoleAssignments getOrNull(HttpServletRequest req, @RequestParam String artifactId)
	throws Exception {
		AuthCtx authCtx;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
		}
		return artifactRoleAssignmentsService.getArtifactRoleAssignmentsOrNull(authCtx, artifactId);
	}

	@AuditInline
	@RequestMapping(value = "/api/artifact-role-assignments/create", method = RequestMethod.POST)
	@GovernAction(ActionType.ARTIFACT_ROLE_ASSIGNMENTS_CREATE)
	@ResponseBody
	public ArtifactRoleAssignments create(HttpServletRequest req, @RequestParam ArtifactRoleAssignments artifactRoleAssignments)
	throws Exception {
		try {
			AuthCtx authCtx;
			try (Transaction t = transactionService.beginRead()) {
				authCtx = authService.getMandatoryUser(req);
			}
			ArtifactRoleAssignments createdArtifactRoleAssignments = artifactRoleAssignmentsService.createArtifactRoleAssignments(authCtx, artifactRoleAssignments);
			// The audited artifactId comes from the object the service returned, not from the
			// request body.
			auditTrailService.generic("artifact-role-assignments-create").with("artifactId", createdArtifactRoleAssignments.artifactId).emit();
			return createdArtifactRoleAssignments;
		} catch (Exception e) {
			// Failures, including those from getMandatoryUser, are audited under the same message
			// type and then rethrown.
			auditTrailService.failure("artifact-role-assignments-create", e).emit();
			throw e;
		}
	}

	@AuditInline
	@RequestMapping(value = "/api/artifact-role-assignments/save", method = RequestMethod.PUT)
	@GovernAction(ActionType.ARTIFACT_ROLE_ASSIGNMENTS_SAVE)
	@ResponseBody
	public ArtifactRoleAssignments save(HttpServletRequest req, @RequestParam ArtifactRoleAssignments artifactRoleAssignments)
	throws Exception {
		try {
			AuthCtx authCtx;
			try (Transaction t = transactionService.beginRead()) {
				authCtx = authService.getMandatoryUser(req);
			}
			ArtifactRoleAssignments savedArtifactRoleAssignments = artifactRoleAssignmentsService.saveArtifactRoleAssignments(authCtx, artifactRoleAssignments);
			// As in create, the audit uses the saved object's artifactId and is sent only after
			// the save returns.
			auditTrailService.generic("artifact-role-assignments-save").with("artifactId", savedArtifactRoleAssignments.artifactId).emit();
			return savedArtifactRoleAssignments;
		} catch (Exception e) {
			auditTrailService.failure("artifact-role-assignments-save", e).emit();
			throw e;
		}
	}

	@AuditedCall({"msgType", "artifact-role-assignments-delete", "artifactId", "${artifactId}"})
	@RequestMapping(value = "/api/artifact-role-assignments/delete", method = RequestMethod.DELETE)
	@GovernAction(ActionType.ARTIFACT_ROLE_ASSIGNMENTS_DELETE)
	@ResponseBody
	public void delete(HttpServletRequest req, @RequestParam String artifactId)
	throws Exception {
		AuthCtx authCtx;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
		}
		// No inline audit call: the delete is logged only through the AuditedCall annotation
		// above.
		artifactRoleAssignmentsService.deleteArtifactRoleAssignments(authCtx, artifactId);
	}

}
