/*
 * Admin endpoints to list, fetch, create, update and delete roles, each resolving the caller with
 * getTicketOrKey_NT and handing that context, with the request data, to the admin roles service.
 * List, get and delete declare their audit record through @AuditedCall with a msgType and a roleId
 * placeholder. Create and save emit their events in code, because the logged id is taken from the
 * role the service returns. Create, save and delete also carry a GovernAction type.
 */
package com.daltetra.gh.core.publicapi.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.roles.Role;
import com.daltetra.gh.core.services.roles_and_permissions.roles.IAdminRolesService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.security.auth.MetaAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller public class PublicAPIAdminRolesController extends PublicAPIControllerBase {

	@Autowired private AuditTrailService auditTrailService;
	@Autowired private MetaAuthService authService;
	@Autowired private TransactionService transactionService;
	@Autowired private IPermissionsService permissionsService;
	@Autowired private IAdminRolesService adminRolesService;
	
	@AuditedCall({
		"msgType", "admin-roles-list"
	})
	@RequestMapping(value="/publicapi/admin/roles", method=RequestMethod.GET)
	public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		// The caller's context goes straight to the service; this handler adds no permission check
		// or filtering of its own.
		writeJSON(resp, adminRolesService.listRoles(authCtx));
	}

	@AuditedCall({
		"msgType", "admin-role-get",
		"roleId", "${roleId}"
	})
	@RequestMapping(value="/publicapi/admin/role/{roleId}", method=RequestMethod.GET)
	public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String roleId) throws Exception {
		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		writeJSON(resp, adminRolesService.getRole(authCtx, roleId));
	}
	
	@AuditInline
	@RequestMapping(value="/publicapi/admin/roles", method=RequestMethod.POST)
	@GovernAction(ActionType.ROLE_CREATE)
	public void create(HttpServletRequest req, HttpServletResponse resp, @RequestParam String newIdentifier) throws Exception {
		try {
			AuthCtx authCtx = authService.getTicketOrKey_NT(req);
			Role role = getRequestBodyAs(req, Role.class);
			// newIdentifier comes from a required query parameter, which Spring rejects the
			// request without, and is passed alongside the body; the audit event records
			// createdRole.id as returned by the service, not newIdentifier.
			Role createdRole = adminRolesService.createRole(authCtx, role, newIdentifier);
			// Here the success event is emitted before the response is written.
			auditTrailService.generic("admin-role-create").with("roleId", createdRole.id).emit();
			writeJSON(resp, createdRole);
		}
		catch (Exception e) { auditTrailService.failure("admin-role-create", e).emit(); throw e; }
	}

	@AuditInline
	@RequestMapping(value="/publicapi/admin/role/{roleId}", method=RequestMethod.PUT)
	@GovernAction(ActionType.ROLE_SAVE)
	public void save(HttpServletRequest req, HttpServletResponse resp, @PathVariable String roleId) throws Exception {
		try {
			AuthCtx authCtx = authService.getTicketOrKey_NT(req);
			Role role = getRequestBodyAs(req, Role.class);
			// StringUtils.equals is null-safe, so a body without an id fails against any path id:
			// PUT /publicapi/admin/role/editor with body id "viewer" throws "Role IDs do not
			// match: editor , viewer", and with no body id "editor , null", before the service is
			// called.
			if(!StringUtils.equals(roleId, role.id)) throw new ValidationException("Role IDs do not match: "+roleId+" , "+role.id);
			Role savedRole = adminRolesService.saveRole(authCtx, role);
			auditTrailService.generic("admin-role-save").with("roleId", savedRole.id).emit();
			writeJSON(resp, savedRole);
		}
		catch (Exception e) { auditTrailService.failure("admin-role-save", e).emit(); throw e; }
	}
	
	@AuditedCall({
		"msgType", "admin-role-delete",
		"roleId", "${roleId}"
	})
	@RequestMapping(value="/publicapi/admin/role/{roleId}", method=RequestMethod.DELETE)
	@GovernAction(ActionType.ROLE_DELETE)
	public void delete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String roleId) throws Exception {
		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		// Deletion has nothing to return, so an empty JSON object is written as the success body.
		adminRolesService.deleteRole(authCtx, roleId);
		writeEmptyJSONObj(resp);
	}
}
