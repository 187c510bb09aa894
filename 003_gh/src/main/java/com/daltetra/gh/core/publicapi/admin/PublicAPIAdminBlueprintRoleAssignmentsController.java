/*
 * Lets administrators manage the role assignments attached to each blueprint over the public API:
 * list them all, and create, read, save and delete them by blueprint id. Every handler resolves an
 * AuthCtx from the request and delegates to adminBlueprintRoleAssignmentsService. Each writes
 * either the result as JSON or, for delete, an empty JSON object. List, get and delete are audited
 * declaratively with @AuditedCall. Create and save use @AuditInline with a try/catch that emits a
 * success record holding the blueprintId of the returned object, or a failure record before the
 * exception is rethrown.
 */
package com.daltetra.gh.core.publicapi.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.services.roles_and_permissions.assignments.IAdminBlueprintRoleAssignmentsService;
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
public class PublicAPIAdminBlueprintRoleAssignmentsController extends PublicAPIControllerBase {

    /**
     * Only create and save emit records through this service directly; the other handlers are
     * audited through their annotations.
     */
    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IAdminBlueprintRoleAssignmentsService adminBlueprintRoleAssignmentsService;

    /**
     * Retrieve all blueprint role assignments.<br/>
     *
     * <code>Request</code>: GET /publicapi/admin/blueprint-role-assignments
     */
    @AuditedCall(value = {
        "msgType", "blueprint-role-assignments-list",
    })
    @RequestMapping(value = "/publicapi/admin/blueprint-role-assignments", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // The service's full result goes out as JSON, with no paging or filtering in this
        // controller.
        writeJSON(resp, adminBlueprintRoleAssignmentsService.listBlueprintRoleAssignments(authCtx));
    }

    /**
     * Creates the role assignments for a blueprint.<br/>
     *
     * <code>Request</code>: POST /publicapi/admin/blueprint-role-assignments<br/>
     *                       body: a BlueprintRoleAssignments object
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/admin/blueprint-role-assignments", method = RequestMethod.POST)
    @GovernAction(ActionType.BLUEPRINT_ROLE_ASSIGNMENTS_CREATE)
    public void create(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try {
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            // Create takes the blueprint id from the body alone, as there is no path id to compare
            // it with.
            BlueprintRoleAssignments blueprintRoleAssignments = getRequestBodyAs(req, BlueprintRoleAssignments.class);
            BlueprintRoleAssignments createdBlueprintRoleAssignments = adminBlueprintRoleAssignmentsService.createBlueprintRoleAssignments(authCtx, blueprintRoleAssignments);
            // The audit record uses the blueprintId of the created object returned by the service,
            // so it is emitted only after creation succeeds.
            auditTrailService.generic("blueprint-role-assignments-create")
                .with("blueprintId", createdBlueprintRoleAssignments.blueprintId)
                .emit();
            writeJSON(resp, createdBlueprintRoleAssignments);
        }
        catch (Exception e) {
            // Any exception from authentication onward, deserialisation included, is audited under
            // the create message type and rethrown so the request still fails.
            auditTrailService.failure("blueprint-role-assignments-create", e).emit();
            throw e;
        }
    }

    /**
     * Retrieves the blueprint role assignments for a given blueprint ID.<br/>
     *
     * <code>Request</code>: GET /publicapi/admin/blueprint-role-assignments/{blueprintId}
     */
    @AuditedCall(value = {
        "msgType", "blueprint-role-assignments-get",
        "blueprintId", "${blueprintId}",
    })
    @RequestMapping(value = "/publicapi/admin/blueprint-role-assignments/{blueprintId}", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String blueprintId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // Because this pattern is a single {blueprintId} segment, any id string in that position,
        // whatever its spelling, reaches the service unchanged.
        writeJSON(resp, adminBlueprintRoleAssignmentsService.getBlueprintRoleAssignments(authCtx, blueprintId));
    }

    /**
     * Saves the blueprint role assignments.<br/>
     *
     * <code>Request</code>: PUT /publicapi/admin/blueprint-role-assignments/{blueprintId}<br/>
     *                       body: a BlueprintRoleAssignments object with the same blueprintId as the path
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/admin/blueprint-role-assignments/{blueprintId}", method = RequestMethod.PUT)
    @GovernAction(ActionType.BLUEPRINT_ROLE_ASSIGNMENTS_SAVE)
    public void save(HttpServletRequest req, HttpServletResponse resp, @PathVariable String blueprintId) throws Exception {
        try {
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            BlueprintRoleAssignments blueprintRoleAssignments = getRequestBodyAs(req, BlueprintRoleAssignments.class);
            // The body's blueprintId must match the path, and the comparison is null-safe, so a
            // missing body id counts as a mismatch. Example: path bp-7 with body bp-8 throws
            // "Blueprint IDs do not match: bp-7 , bp-8". The catch below audits this as a save
            // failure before rethrowing, and the service is never reached.
            if (!StringUtils.equals(blueprintId, blueprintRoleAssignments.blueprintId)) {
                throw new ValidationException("Blueprint IDs do not match: " + blueprintId + " , " + blueprintRoleAssignments.blueprintId);
            }
            BlueprintRoleAssignments savedBlueprintRoleAssignments = adminBlueprintRoleAssignmentsService.saveBlueprintRoleAssignments(authCtx, blueprintRoleAssignments);
            // Records the blueprintId of the saved object as returned by the service.
            auditTrailService.generic("blueprint-role-assignments-save")
                .with("blueprintId", savedBlueprintRoleAssignments.blueprintId)
                .emit();
            writeJSON(resp, savedBlueprintRoleAssignments);
        }
        catch (Exception e) {
            auditTrailService.failure("blueprint-role-assignments-save", e).emit();
            // Rethrowing keeps the original exception, so error handling outside this method sees
            // the same failure that was audited.
            throw e;
        }
    }

    /**
     * Deletes the blueprint role assignments for the given blueprint ID.<br/>
     *
     * <code>Request</code>: DELETE /publicapi/admin/blueprint-role-assignments/{blueprintId}
     */
    @AuditedCall(value = {
        "msgType", "blueprint-role-assignments-delete",
        "blueprintId", "${blueprintId}",
    })
    @RequestMapping(value = "/publicapi/admin/blueprint-role-assignments/{blueprintId}", method = RequestMethod.DELETE)
    @GovernAction(ActionType.BLUEPRINT_ROLE_ASSIGNMENTS_DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String blueprintId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        adminBlueprintRoleAssignmentsService.deleteBlueprintRoleAssignments(authCtx, blueprintId);
        // A successful delete answers with an empty JSON object, as nothing from the service call
        // is written back.
        writeEmptyJSONObj(resp);
    }

}
