/*
 * Four POST endpoints that report which roles and permissions a given auth identifier holds at one
 * scope: a blueprint, a blueprint version, an existing artifact or a deleted artifact. Each
 * handler runs the same steps in the same order. It resolves the caller and runs the governance
 * permission check inside a short read transaction, then reads and checks the JSON body. It then
 * asks the roles-and-permissions service for the audit result, writes that as JSON and emits a
 * success audit event last. Any exception on that path emits a failure event under the same
 * message type and is rethrown unchanged.
 */
package com.daltetra.gh.core.publicapi.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.services.roles_and_permissions.IRolesAndPermissionsService;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.security.auth.MetaAuthService;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller public class PublicAPIAdminRolesAuditController extends PublicAPIControllerBase {

	/**
	 * Collaborators shared by all four handlers: caller resolution, read transactions around the
	 * permission check, the governance check, the per-scope audit lookups and audit event
	 * emission.
	 */
	@Autowired private MetaAuthService authService;
	@Autowired private TransactionService transactionService;
	@Autowired private IPermissionsService permissionsService;
	@Autowired private IRolesAndPermissionsService rolesAndPermissionsService;
	@Autowired private AuditTrailService auditTrailService;
	
	/**
	 * Events for this endpoint are emitted in the method body, with msgType
	 * admin-roles-audit-level-blueprint for both success and failure, matching the last path
	 * segment.
	 */
	@AuditInline
	@RequestMapping(value="/publicapi/admin/roles-audit/level-blueprint", method=RequestMethod.POST)
	public void auditBlueprintRoles(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		try {
			// The read transaction covers only caller resolution and the permission check;
			// try-with-resources closes it before the body is read, so the service lookup below
			// runs outside it.
			try (Transaction t = transactionService.beginRead()) {
				AuthCtx authCtx = authService.getTicketOrKey(req);
				permissionsService.checkMayManageGovern(authCtx);
			}
			
			// The body is parsed only after the permission check has returned.
			JsonObject variables = getRequestBodyAs(req, JsonObject.class);
			// Gson's has() is true even for an explicit JSON null, so {"authIdentifier": null}
			// passes here and is then rejected by the primitive check with "authIdentifier must be
			// a string".
			if(!variables.has("authIdentifier")) throw ErrorContext.iae("authIdentifier required");
			if(!variables.has("blueprintId")) throw ErrorContext.iae("blueprintId required");
			
			// isJsonPrimitive accepts numbers and booleans as well as strings, and getAsString
			// turns them into text, so {"blueprintId": 42} is used as "42"; objects, arrays and
			// null are rejected.
			if(!variables.get("authIdentifier").isJsonPrimitive()) throw ErrorContext.iae("authIdentifier must be a string");
			if(!variables.get("blueprintId").isJsonPrimitive()) throw ErrorContext.iae("blueprintId must be a string");
			
			String authIdentifier = variables.get("authIdentifier").getAsString();
			String blueprintId = variables.get("blueprintId").getAsString();
			
			// The result is written before the success event is emitted, so if the service call or
			// the write throws, no success event is recorded and the catch block emits the failure
			// event instead.
			writeJSON(resp, rolesAndPermissionsService.auditAssignedRolesAndPermissionsCtxAtBlueprintLevel(authIdentifier, blueprintId));
			
			auditTrailService
				.generic("admin-roles-audit-level-blueprint")
				.with("authIdentifier", authIdentifier)
				.with("blueprintId", blueprintId)
			.emit();
		}
		catch (Exception e) { auditTrailService.failure("admin-roles-audit-level-blueprint", e).emit(); throw e; }
	}
	
	@AuditInline
	@RequestMapping(value="/publicapi/admin/roles-audit/level-blueprint-version", method=RequestMethod.POST)
	public void auditBlueprintVersionRoles(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		try {
			try (Transaction t = transactionService.beginRead()) {
				AuthCtx authCtx = authService.getTicketOrKey(req);
				permissionsService.checkMayManageGovern(authCtx);
			}
			
			JsonObject variables = getRequestBodyAs(req, JsonObject.class);
			if(!variables.has("authIdentifier")) throw ErrorContext.iae("authIdentifier required");
			if(!variables.has("blueprintVersionId")) throw ErrorContext.iae("blueprintVersionId required");
			
			if(!variables.get("authIdentifier").isJsonPrimitive()) throw ErrorContext.iae("authIdentifier must be a string");
			
			String authIdentifier = variables.get("authIdentifier").getAsString();
			// blueprintVersionId gets no primitive check; the raw JSON element is handed to
			// JSON.parse to be bound to BlueprintVersionId, so the client must send it in the form
			// that type deserialises from.
			BlueprintVersionId blueprintVersionId = JSON.parse(variables.get("blueprintVersionId"), BlueprintVersionId.class);
			
			writeJSON(resp, rolesAndPermissionsService.auditAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(authIdentifier, blueprintVersionId));
			
			// The composite id is split into its blueprintId and versionId fields for the audit
			// event rather than logged as one value.
			auditTrailService
				.generic("admin-roles-audit-level-blueprint-version")
				.with("authIdentifier", authIdentifier)
				.with("blueprintId", blueprintVersionId.blueprintId)
				.with("versionId", blueprintVersionId.versionId)
			.emit();
		}
		catch (Exception e) { auditTrailService.failure("admin-roles-audit-level-blueprint-version", e).emit(); throw e; }
	}
	
	@AuditInline
	@RequestMapping(value="/publicapi/admin/roles-audit/level-artifact-existing", method=RequestMethod.POST)
	public void auditArtifactExistingRoles(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		try {
			try (Transaction t = transactionService.beginRead()) {
				AuthCtx authCtx = authService.getTicketOrKey(req);
				permissionsService.checkMayManageGovern(authCtx);
			}
			
			JsonObject variables = getRequestBodyAs(req, JsonObject.class);
			if(!variables.has("authIdentifier")) throw ErrorContext.iae("authIdentifier required");
			if(!variables.has("artifactId")) throw ErrorContext.iae("artifactId required");
			
			if(!variables.get("authIdentifier").isJsonPrimitive()) throw ErrorContext.iae("authIdentifier must be a string");
			if(!variables.get("artifactId").isJsonPrimitive()) throw ErrorContext.iae("artifactId must be a string");
			
			String authIdentifier = variables.get("authIdentifier").getAsString();
			String artifactId = variables.get("artifactId").getAsString();
			
			writeJSON(resp, rolesAndPermissionsService.auditAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authIdentifier, artifactId));
			
			auditTrailService
				.generic("admin-roles-audit-level-artifact-existing")
				.with("authIdentifier", authIdentifier)
				.with("artifactId", artifactId)
			.emit();
		}
		catch (Exception e) { auditTrailService.failure("admin-roles-audit-level-artifact-existing", e).emit(); throw e; }
	}
	
	@AuditInline
	@RequestMapping(value="/publicapi/admin/roles-audit/level-artifact-deleted", method=RequestMethod.POST)
	public void auditArtifactDeletedRoles(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		try {
			try (Transaction t = transactionService.beginRead()) {
				AuthCtx authCtx = authService.getTicketOrKey(req);
				permissionsService.checkMayManageGovern(authCtx);
			}
			
			JsonObject variables = getRequestBodyAs(req, JsonObject.class);
			if(!variables.has("authIdentifier")) throw ErrorContext.iae("authIdentifier required");
			if(!variables.has("artifactId")) throw ErrorContext.iae("artifactId required");
			
			if(!variables.get("authIdentifier").isJsonPrimitive()) throw ErrorContext.iae("authIdentifier must be a string");
			
			String authIdentifier = variables.get("authIdentifier").getAsString();
			String artifactId = variables.get("artifactId").getAsString();
			
			writeJSON(resp, rolesAndPermissionsService.auditAssignedRolesAndPermissionsCtxAtArtifactDeletedLevel(authIdentifier, artifactId));
			
			auditTrailService
				.generic("admin-roles-audit-level-artifact-deleted")
				.with("authIdentifier", authIdentifier)
				.with("artifactId", artifactId)
			.emit();
		}
		catch (Exception e) { auditTrailService.failure("admin-roles-audit-level-artifact-deleted", e).emit(); throw e; }
	}
}
