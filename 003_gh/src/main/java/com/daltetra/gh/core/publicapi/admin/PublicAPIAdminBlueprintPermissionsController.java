/*
 * Lets administrators manage per-blueprint permission sets over the public API: list them all,
 * create, read, save and delete them by blueprint id, and read and save a default set that is kept
 * apart from any blueprint. Every handler resolves an AuthCtx from the request and delegates to
 * adminBlueprintPermissionsService. Handlers whose blueprint id is already in the path, and the
 * two default handlers, are audited declaratively with @AuditedCall. Create and save instead use
 * @AuditInline with a try/catch that emits a success record carrying the blueprintId returned by
 * the service, or a failure record before rethrowing.
 */
package com.daltetra.gh.core.publicapi.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.services.roles_and_permissions.permissions.IAdminBlueprintPermissionsService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.security.auth.MetaAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class PublicAPIAdminBlueprintPermissionsController extends PublicAPIControllerBase {

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IAdminBlueprintPermissionsService adminBlueprintPermissionsService;

    /**
     * Retrieve all blueprint permissions.<br/>
     *
     * <code>Request</code>: GET /publicapi/admin/blueprint-permissions
     */
    @AuditedCall(value = {
        "msgType", "blueprint-permissions-list",
    })
    @RequestMapping(value = "/publicapi/admin/blueprint-permissions", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // Whatever the service returns is written as JSON; this controller does no filtering of
        // its own.
        writeJSON(resp, adminBlueprintPermissionsService.listBlueprintPermissions(authCtx));
    }

    /**
     * Creates the permissions for a blueprint.<br/>
     *
     * <code>Request</code>: POST /publicapi/admin/blueprint-permissions<br/>
     *                       body: a BlueprintPermissions object
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/admin/blueprint-permissions", method = RequestMethod.POST)
    @GovernAction(ActionType.BLUEPRINT_PERMISSIONS_CREATE)
    public void create(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try {
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            // The body carries the whole BlueprintPermissions object, and unlike save there is no
            // path id to check it against.
            BlueprintPermissions blueprintPermissions = getRequestBodyAs(req, BlueprintPermissions.class);
            BlueprintPermissions createdBlueprintPermissions = adminBlueprintPermissionsService.createBlueprintPermissions(authCtx, blueprintPermissions);
            // The audited blueprintId comes from the object the service returned rather than from
            // the request body.
            auditTrailService.generic("blueprint-permissions-create")
                .with("blueprintId", createdBlueprintPermissions.blueprintId)
                .emit();
            writeJSON(resp, createdBlueprintPermissions);
        }
        catch (Exception e) {
            // A failure anywhere in the try block, including authentication and deserialising the
            // body, is audited as blueprint-permissions-create and then rethrown so the request
            // still fails.
            auditTrailService.failure("blueprint-permissions-create", e).emit();
            throw e;
        }
    }

    /**
     * Retrieves the blueprint permissions for a given blueprint ID.<br/>
     *
     * <code>Request</code>: GET /publicapi/admin/blueprint-permissions/{blueprintId}
     */
    @AuditedCall(value = {
        "msgType", "blueprint-permissions-get",
        "blueprintId", "${blueprintId}",
    })
    @RequestMapping(value = "/publicapi/admin/blueprint-permissions/{blueprintId}", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String blueprintId) throws Exception {
        // A literal GET /publicapi/admin/blueprint-permissions/default goes to getDefault rather
        // than here, because Spring prefers the literal path segment over the {blueprintId}
        // pattern.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        writeJSON(resp, adminBlueprintPermissionsService.getBlueprintPermissions(authCtx, blueprintId));
    }

    /**
     * Saves the blueprint permissions.<br/>
     *
     * <code>Request</code>: PUT /publicapi/admin/blueprint-permissions/{blueprintId}<br/>
     *                       body: a BlueprintPermissions object with the same blueprintId as the path
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/admin/blueprint-permissions/{blueprintId}", method = RequestMethod.PUT)
    @GovernAction(ActionType.BLUEPRINT_PERMISSIONS_SAVE)
    public void save(HttpServletRequest req, HttpServletResponse resp, @PathVariable String blueprintId) throws Exception {
        try {
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            BlueprintPermissions blueprintPermissions = getRequestBodyAs(req, BlueprintPermissions.class);
            // The body id must equal the path id, and StringUtils.equals is null-safe, so a body
            // with no blueprintId also fails. Because the check sits inside the try, a mismatch is
            // audited as a save failure and rethrown. Example: PUT .../blueprint-permissions/bp-1
            // with body blueprintId bp-2 throws "Blueprint IDs do not match: bp-1 , bp-2", and the
            // service is never called.
            if (!StringUtils.equals(blueprintId, blueprintPermissions.blueprintId)) {
                throw new ValidationException("Blueprint IDs do not match: " + blueprintId + " , " + blueprintPermissions.blueprintId);
            }
            BlueprintPermissions savedBlueprintPermissions = adminBlueprintPermissionsService.saveBlueprintPermissions(authCtx, blueprintPermissions);
            // Logs the blueprintId of the object the service returned after saving.
            auditTrailService.generic("blueprint-permissions-save")
                .with("blueprintId", savedBlueprintPermissions.blueprintId)
                .emit();
            writeJSON(resp, savedBlueprintPermissions);
        }
        catch (Exception e) {
            // Rethrowing keeps the original exception, so whatever handles errors above this
            // method sees the same failure that was audited.
            auditTrailService.failure("blueprint-permissions-save", e).emit();
            throw e;
        }
    }

    /**
     * Deletes the blueprint permissions for the given blueprint ID.<br/>
     *
     * <code>Request</code>: DELETE /publicapi/admin/blueprint-permissions/{blueprintId}
     */
    @AuditedCall(value = {
        "msgType", "blueprint-permissions-delete",
        "blueprintId", "${blueprintId}",
    })
    @RequestMapping(value = "/publicapi/admin/blueprint-permissions/{blueprintId}", method = RequestMethod.DELETE)
    @GovernAction(ActionType.BLUEPRINT_PERMISSIONS_DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String blueprintId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        adminBlueprintPermissionsService.deleteBlueprintPermissions(authCtx, blueprintId);
        // Responds with an empty JSON object once the service call returns without an exception.
        writeEmptyJSONObj(resp);
    }

    /**
     * Get default blueprint permissions.<br/>
     *
     * <code>Request</code>: GET /publicapi/admin/blueprint-permissions/default
     */
    @AuditedCall(value = {
        "msgType", "blueprint-permissions-default-get",
    })
    @RequestMapping(value = "/publicapi/admin/blueprint-permissions/default", method = RequestMethod.GET)
    public void getDefault(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // No blueprint id is involved here; the default set is read through its own service call.
        writeJSON(resp, adminBlueprintPermissionsService.getDefaultBlueprintPermissions(authCtx));
    }

    /**
     * Saves default blueprint permissions.<br/>
     *
     * <code>Request</code>: PUT /publicapi/admin/blueprint-permissions/default<br/>
     *                       body: a BlueprintPermissions object
     */
    @AuditedCall(value = {
        "msgType", "blueprint-permissions-default-save",
    })
    @RequestMapping(value = "/publicapi/admin/blueprint-permissions/default", method = RequestMethod.PUT)
    @GovernAction(ActionType.BLUEPRINT_PERMISSIONS_DEFAULT_SAVE)
    public void saveDefault(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Unlike save, this handler has no id check and no try/catch. The body goes straight to
        // the service, auditing relies on @AuditedCall alone, and the object the service returns
        // is echoed back as JSON.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        BlueprintPermissions blueprintPermissions = getRequestBodyAs(req, BlueprintPermissions.class);
        BlueprintPermissions ret = adminBlueprintPermissionsService.saveDefaultBlueprintPermissions(authCtx, blueprintPermissions);
        writeJSON(resp, ret);
    }

}
