/*
 * Provides admin HTTP endpoints that read, list, create, save and delete the permissions attached
 * to a blueprint, and that read and save the default permissions. Each handler first resolves the
 * calling user in a read transaction that is closed before the service call. It then passes the
 * auth context to the permissions service and writes the result as JSON, or an empty JSON object
 * when the service returns nothing. @AuditedCall handlers declare their audit fields in the
 * annotation, while @AuditInline handlers emit their own success record and a failure record
 * before rethrowing. Only the handlers that change data carry @GovernAction.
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
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.services.roles_and_permissions.permissions.IAdminBlueprintPermissionsService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class AdminBlueprintPermissionsController extends DIPInternalControllerBase {

    /**
     * Spring injects these services; the controller keeps no other state, so each request works
     * only with its own locals.
     */
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private TransactionService transactionService;
    @Autowired private UIAuthService authService;

    @Autowired private IAdminBlueprintPermissionsService adminBlueprintPermissionsService;

    /**
     * The audit fields are given as alternating keys and values, the last one a ${blueprintId}
     * placeholder named after the request parameter.
     */
    @AuditedCall({"msgType", "blueprint-permissions-get", "blueprintId", "${blueprintId}"})
    @RequestMapping(value = "/api/admin/blueprint-permissions/get", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp,
                    @RequestParam String blueprintId) throws Exception {
        AuthCtx authCtx;
        // Opened only to resolve the user; the variable t is never used, and the transaction is
        // closed before the service is called, so the lookup and the fetch run under separate
        // scopes.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        // Whatever the service returns is serialized as it is; this handler adds no null check,
        // unlike getOrNull.
        writeJSON(resp, adminBlueprintPermissionsService.getBlueprintPermissions(authCtx, blueprintId));
    }

    @AuditedCall({"msgType", "blueprint-permissions-get-or-null", "blueprintId", "${blueprintId}"})
    @RequestMapping(value = "/api/admin/blueprint-permissions/get-or-null", method = RequestMethod.GET)
    public void getOrNull(HttpServletRequest req, HttpServletResponse resp,
                          @RequestParam String blueprintId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        BlueprintPermissions blueprintPermissions = adminBlueprintPermissionsService.getBlueprintPermissionsOrNull(authCtx, blueprintId);
        // When the service finds nothing, no JSON is written, so the caller gets an empty body
        // rather than a JSON null or an error from this handler.
        if (blueprintPermissions != null) {
            writeJSON(resp, blueprintPermissions);
        }
    }

    @AuditedCall({"msgType", "blueprint-permissions-list"})
    @RequestMapping(value = "/api/admin/blueprint-permissions/list", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        writeJSON(resp, adminBlueprintPermissionsService.listBlueprintPermissions(authCtx));
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-permissions/create", method = RequestMethod.POST)
    @GovernAction(ActionType.BLUEPRINT_PERMISSIONS_CREATE)
    public void create(HttpServletRequest req, HttpServletResponse resp,
                       @RequestParam BlueprintPermissions blueprintPermissions) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }

            // The audit record takes blueprintId from the object the service returns, not from the
            // submitted one, so a value the service assigns is the one that gets logged.
            BlueprintPermissions createdBlueprintPermissions = adminBlueprintPermissionsService.createBlueprintPermissions(authCtx, blueprintPermissions);

            auditTrailService.generic("blueprint-permissions-create")
                .with("blueprintId", createdBlueprintPermissions.blueprintId)
                .emit();

            // The stored object is sent back, not the copy that came in with the request.
            writeJSON(resp, createdBlueprintPermissions);
        } catch (Exception e) {
            // Catches failures from the user lookup, the service call and the response write
            // alike, records them under the create type, then rethrows the original exception.
            auditTrailService.failure("blueprint-permissions-create", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-permissions/save", method = RequestMethod.PUT)
    @GovernAction(ActionType.BLUEPRINT_PERMISSIONS_SAVE)
    public void save(HttpServletRequest req, HttpServletResponse resp,
                     @RequestParam BlueprintPermissions blueprintPermissions) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }

            BlueprintPermissions savedBlueprintPermissions = adminBlueprintPermissionsService.saveBlueprintPermissions(authCtx, blueprintPermissions);

            // As in create, the logged blueprintId comes from the saved object that the service
            // returns.
            auditTrailService.generic("blueprint-permissions-save")
                .with("blueprintId", savedBlueprintPermissions.blueprintId)
                .emit();

            writeJSON(resp, savedBlueprintPermissions);
        } catch (Exception e) {
            auditTrailService.failure("blueprint-permissions-save", e).emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "blueprint-permissions-delete", "blueprintId", "${blueprintId}"})
    @RequestMapping(value = "/api/admin/blueprint-permissions/delete", method = RequestMethod.DELETE)
    @GovernAction(ActionType.BLUEPRINT_PERMISSIONS_DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp,
                       @RequestParam String blueprintId) throws Exception {
        // Unlike create and save, this handler has no try/catch; its auditing rests on the
        // @AuditedCall annotation alone.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        adminBlueprintPermissionsService.deleteBlueprintPermissions(authCtx, blueprintId);
        // The delete call returns nothing, so an empty JSON object is written as the body.
        writeEmptyJSONObj(resp);
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-permissions/default", method = RequestMethod.GET)
    public void getDefault(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }

            // No blueprintId is passed; the service is given only the auth context to produce the
            // default set.
            BlueprintPermissions defaultBlueprintPermissions = adminBlueprintPermissionsService.getDefaultBlueprintPermissions(authCtx);

            writeJSON(resp, defaultBlueprintPermissions);

            // Here the success record follows writeJSON, so it is emitted only once the default
            // permissions have been written to the response.
            auditTrailService
                .generic("blueprint-permissions-default-get")
                .emit();
        } catch (Exception e) {
            auditTrailService.failure("blueprint-permissions-default-get", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-permissions/default", method = RequestMethod.PUT)
    @GovernAction(ActionType.BLUEPRINT_PERMISSIONS_DEFAULT_SAVE)
    public void saveDefault(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam BlueprintPermissions blueprintPermissions) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }

            // The service returns nothing here, so the handler replies with an empty JSON object
            // instead of echoing the saved default.
            adminBlueprintPermissionsService.saveDefaultBlueprintPermissions(authCtx, blueprintPermissions);

            auditTrailService
                .generic("blueprint-permissions-default-save")
                .emit();

            writeEmptyJSONObj(resp);
        } catch (Exception e) {
            auditTrailService.failure("blueprint-permissions-default-save", e).emit();
            throw e;
        }
    }
}
