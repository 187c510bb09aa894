/*
 * Provides admin HTTP endpoints that read, list, create, save and delete the role assignments
 * attached to a blueprint, with the same request flow as the blueprint permissions endpoints. Each
 * handler resolves the calling user inside a read transaction that closes before the assignments
 * service is called, then writes the service result as JSON. Create and save emit their own audit
 * records inline and rethrow on failure, while the read and delete handlers declare their audit
 * fields in @AuditedCall. @GovernAction appears only on create, save and delete.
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
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.services.roles_and_permissions.assignments.IAdminBlueprintRoleAssignmentsService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class AdminBlueprintRoleAssignmentsController extends DIPInternalControllerBase {

    /**
     * Spring injects these collaborators; no per-request state is stored on the controller.
     */
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private TransactionService transactionService;
    @Autowired private UIAuthService authService;

    @Autowired private IAdminBlueprintRoleAssignmentsService adminBlueprintRoleAssignmentsService;

    /**
     * The audit fields are alternating keys and values; the ${blueprintId} entry is named after
     * the request parameter.
     */
    @AuditedCall({"msgType", "blueprint-role-assignments-get", "blueprintId", "${blueprintId}"})
    @RequestMapping(value = "/api/admin/blueprint-role-assignments/get", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp,
                    @RequestParam String blueprintId) throws Exception {
        AuthCtx authCtx;
        // The transaction exists only to resolve the user, and try-with-resources closes it before
        // the lookup below runs.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        writeJSON(resp, adminBlueprintRoleAssignmentsService.getBlueprintRoleAssignments(authCtx, blueprintId));
    }

    @AuditedCall({"msgType", "blueprint-role-assignments-get-or-null", "blueprintId", "${blueprintId}"})
    @RequestMapping(value = "/api/admin/blueprint-role-assignments/get-or-null", method = RequestMethod.GET)
    public void getOrNull(HttpServletRequest req, HttpServletResponse resp,
                          @RequestParam String blueprintId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        BlueprintRoleAssignments blueprintRoleAssignments = adminBlueprintRoleAssignmentsService.getBlueprintRoleAssignmentsOrNull(authCtx, blueprintId);
        // A missing assignment set leaves the response body empty instead of writing JSON.
        if (blueprintRoleAssignments != null) {
            writeJSON(resp, blueprintRoleAssignments);
        }
    }

    @AuditedCall({"msgType", "blueprint-role-assignments-list"})
    @RequestMapping(value = "/api/admin/blueprint-role-assignments/list", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        // The list call takes only the auth context, so which blueprints appear is decided inside
        // the service.
        writeJSON(resp, adminBlueprintRoleAssignmentsService.listBlueprintRoleAssignments(authCtx));
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-role-assignments/create", method = RequestMethod.POST)
    @GovernAction(ActionType.BLUEPRINT_ROLE_ASSIGNMENTS_CREATE)
    public void create(HttpServletRequest req, HttpServletResponse resp,
                       @RequestParam BlueprintRoleAssignments blueprintRoleAssignments) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }

            // The audit entry logs blueprintId from the created object the service returns, so it
            // reflects what was stored rather than what was sent.
            BlueprintRoleAssignments createdBlueprintRoleAssignments = adminBlueprintRoleAssignmentsService.createBlueprintRoleAssignments(authCtx, blueprintRoleAssignments);

            auditTrailService.generic("blueprint-role-assignments-create")
                .with("blueprintId", createdBlueprintRoleAssignments.blueprintId)
                .emit();

            writeJSON(resp, createdBlueprintRoleAssignments);
        } catch (Exception e) {
            // Covers the user lookup, the service call and the JSON write; the failure record is
            // emitted and the same exception propagates to the caller.
            auditTrailService.failure("blueprint-role-assignments-create", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-role-assignments/save", method = RequestMethod.PUT)
    @GovernAction(ActionType.BLUEPRINT_ROLE_ASSIGNMENTS_SAVE)
    public void save(HttpServletRequest req, HttpServletResponse resp,
                     @RequestParam BlueprintRoleAssignments blueprintRoleAssignments) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }

            // Save mirrors create: the object the service returns supplies both the audited
            // blueprintId and the response body.
            BlueprintRoleAssignments savedBlueprintRoleAssignments = adminBlueprintRoleAssignmentsService.saveBlueprintRoleAssignments(authCtx, blueprintRoleAssignments);

            auditTrailService.generic("blueprint-role-assignments-save")
                .with("blueprintId", savedBlueprintRoleAssignments.blueprintId)
                .emit();

            writeJSON(resp, savedBlueprintRoleAssignments);
        } catch (Exception e) {
            // Failures are recorded under the save type so they pair with the success entry above.
            auditTrailService.failure("blueprint-role-assignments-save", e).emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "blueprint-role-assignments-delete", "blueprintId", "${blueprintId}"})
    @RequestMapping(value = "/api/admin/blueprint-role-assignments/delete", method = RequestMethod.DELETE)
    @GovernAction(ActionType.BLUEPRINT_ROLE_ASSIGNMENTS_DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp,
                       @RequestParam String blueprintId) throws Exception {
        // This handler has no try/catch; auditing for delete rests on the @AuditedCall annotation.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        adminBlueprintRoleAssignmentsService.deleteBlueprintRoleAssignments(authCtx, blueprintId);
        // An empty JSON object is written because the delete call returns nothing to send back.
        writeEmptyJSONObj(resp);
    }
}
