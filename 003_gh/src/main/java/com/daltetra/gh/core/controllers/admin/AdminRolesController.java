/*
 * Admin HTTP endpoints for roles: list, create, save and delete. Each handler resolves the calling
 * user in a read transaction that is closed before the IAdminRolesService call, then passes the
 * AuthCtx on. Responses are written explicitly with writeJSON or writeEmptyJSONObj instead of
 * being returned as bodies. Create and save emit their own success and failure audit entries,
 * while list and delete rely on AuditedCall annotations; list is the only handler without a
 * GovernAction annotation.
 */
package com.daltetra.gh.core.controllers.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.roles.Role;
import com.daltetra.gh.core.services.roles_and_permissions.roles.IAdminRolesService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class AdminRolesController extends DIPInternalControllerBase {

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private IAdminRolesService adminRolesService;

    @AuditedCall({"msgType", "admin-roles-list"})
    @RequestMapping(value = "/api/admin/roles/list", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        // The roles are serialised by writeJSON directly into the response, which is why the
        // method returns void and has no ResponseBody annotation.
        writeJSON(resp, adminRolesService.listRoles(authCtx));
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/roles/create", method = RequestMethod.POST)
    @GovernAction(ActionType.ROLE_CREATE)
    public void create(HttpServletRequest req,
                       HttpServletResponse resp,
                       @RequestParam Role role,
                       @RequestParam String newIdentifier) throws Exception {
        // User lookup is inside the try as well, so a failure there still produces an
        // admin-role-create failure entry before the exception propagates.
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }

            // newIdentifier is handed on together with the role; the controller itself does not
            // inspect either value.
            Role createdRole = adminRolesService.createRole(authCtx, role, newIdentifier);

            auditTrailService.generic("admin-role-create")
                    .with("roleId", createdRole.id)
                    .emit();

            // The JSON is written only after the success audit entry is emitted, so if auditing
            // throws, a failure entry is recorded and no role body is sent.
            writeJSON(resp, createdRole);
        } catch (Exception e) {
            auditTrailService.failure("admin-role-create", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/roles/save", method = RequestMethod.PUT)
    @GovernAction(ActionType.ROLE_SAVE)
    public void save(HttpServletRequest req,
                     HttpServletResponse resp,
                     @RequestParam Role role) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }

            // The audited id and the response body both come from saveRole's result, not from the
            // submitted role.
            Role savedRole = adminRolesService.saveRole(authCtx, role);

            auditTrailService.generic("admin-role-save")
                    .with("roleId", savedRole.id)
                    .emit();

            writeJSON(resp, savedRole);
        } catch (Exception e) {
            auditTrailService.failure("admin-role-save", e).emit();
            throw e;
        }
    }

    /**
     * The audit annotation refers to the roleId request parameter through its placeholder, so no
     * inline audit code is needed here.
     */
    @AuditedCall({"msgType", "admin-role-delete", "roleId", "${roleId}"})
    @RequestMapping(value = "/api/admin/roles/delete", method = RequestMethod.DELETE)
    @GovernAction(ActionType.ROLE_DELETE)
    public void delete(HttpServletRequest req,
                       HttpServletResponse resp,
                       @RequestParam String roleId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        adminRolesService.deleteRole(authCtx, roleId);
        // deleteRole returns nothing, so the client receives an empty JSON object.
        writeEmptyJSONObj(resp);
    }
}
