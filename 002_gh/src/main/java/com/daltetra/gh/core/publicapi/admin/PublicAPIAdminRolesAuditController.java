/*
 * Serves four POST endpoints that report which roles and permissions a given user identifier holds
 * at one scope: a blueprint, a blueprint version, an existing artifact or a deleted artifact. Each
 * handler follows the same sequence. Inside a short read transaction it resolves the caller's
 * ticket or key and checks the architect permission. It then parses the JSON body, checks the
 * required fields, passes them to the roles-and-permissions service and writes that service's
 * result as JSON. After the write a success event goes to the audit trail; any exception instead
 * emits a failure event under the same name and is rethrown unchanged.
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

/**
 * Each handler names its audit events after its endpoint path, with /publicapi dropped and slashes
 * turned into dashes: /publicapi/admin/roles-audit/level-blueprint gives
 * admin-roles-audit-level-blueprint. The success and failure calls in one handler use the same
 * name.
 */
@Controller
public class PublicAPIAdminRolesAuditController extends PublicAPIControllerBase {

    @Autowired
    private MetaAuthService authService;
    
    @Autowired
    private TransactionService transactionService;
    
    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private IRolesAndPermissionsService rolesAndPermissionsService;

    @Autowired
    private AuditTrailService auditTrailService;

    @AuditInline
    @RequestMapping(value= "/publicapi/admin/roles-audit/level-blueprint", method = {RequestMethod.POST})
    public void auditBlueprintRoles(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The outer try covers the permission check, body parsing and the service call, so a
        // rejected caller or a malformed body also leaves a failure event.
        try {
            // The read transaction closes before the body is read, so only caller resolution and
            // the permission check run inside it; the audit computation below runs after it has
            // closed.
            try (Transaction t = transactionService.beginRead()) {
                AuthCtx authCtx = authService.getTicketOrKey(req);
                // When this check throws, the body is never read and only the failure event is
                // emitted.
                permissionsService.checkIsGovernArchitect(authCtx);
            }

            JsonObject variables = getRequestBodyAs(req, JsonObject.class);
            // has() only tests that the key is present, so an explicit JSON null passes this step
            // and is then rejected by the isJsonPrimitive check below.
            if (!variables.has("authIdentifier")) {
                throw ErrorContext.iae("authIdentifier required");
            }

            if (!variables.has("blueprintId")) {
                throw ErrorContext.iae("blueprintId required");
            }

            // Numbers and booleans are JSON primitives too, so a body such as {"authIdentifier":
            // 42} passes and getAsString yields "42".
            if (!variables.get("authIdentifier").isJsonPrimitive()) {
                throw ErrorContext.iae("authIdentifier must be a string");
            }

            if (!variables.get("blueprintId").isJsonPrimitive()) {
                throw ErrorContext.iae("blueprintId must be a string");
            }

            String authIdentifier = variables.get("authIdentifier").getAsString();
            String blueprintId = variables.get("blueprintId").getAsString();

            // The result is written before the success event is built, so a service call that
            // throws leaves only the failure event in the trail.
            writeJSON(resp, rolesAndPermissionsService.auditAssignedRolesAndPermissionsCtxAtBlueprintLevel(authIdentifier, blueprintId));

            auditTrailService
                .generic("admin-roles-audit-level-blueprint")
                .with("authIdentifier", authIdentifier)
                .with("blueprintId", blueprintId)
                .emit();

        } catch (Exception e) {
            // The failure event carries only the event name and the exception, not the body
            // fields, because the body may not have been parsed when the exception was thrown.
            auditTrailService.failure("admin-roles-audit-level-blueprint", e).emit();
            // Rethrowing passes the original exception on unchanged; the audit event is added, not
            // substituted.
            throw e;
        }
    }

    /**
     * Same sequence as the blueprint handler, but the version id arrives as a JSON value that is
     * parsed into a BlueprintVersionId. Its blueprintId and versionId are both written to the
     * success event.
     */
    @AuditInline
    @RequestMapping(value= "/publicapi/admin/roles-audit/level-blueprint-version", method = {RequestMethod.POST})
    public void auditBlueprintVersionRoles(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try {
            try (Transaction t = transactionService.beginRead()) {
                AuthCtx authCtx = authService.getTicketOrKey(req);
                permissionsService.checkIsGovernArchitect(authCtx);
            }

            JsonObject variables = getRequestBodyAs(req, JsonObject.class);
            if (!variables.has("authIdentifier")) {
                throw ErrorContext.iae("authIdentifier required");
            }

            if (!variables.has("blueprintVersionId")) {
                throw ErrorContext.iae("blueprintVersionId required");
            }

            if (!variables.get("authIdentifier").isJsonPrimitive()) {
                throw ErrorContext.iae("authIdentifier must be a string");
            }

            String authIdentifier = variables.get("authIdentifier").getAsString();
            // blueprintVersionId gets no primitive check; its shape is handled only by JSON.parse
            // into BlueprintVersionId, and the fields it yields feed both the service call and the
            // audit event.
            BlueprintVersionId blueprintVersionId = JSON.parse(variables.get("blueprintVersionId"), BlueprintVersionId.class);

            writeJSON(resp, rolesAndPermissionsService.auditAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(authIdentifier, blueprintVersionId));

            auditTrailService
                .generic("admin-roles-audit-level-blueprint-version")
                .with("authIdentifier", authIdentifier)
                .with("blueprintId", blueprintVersionId.blueprintId)
                .with("versionId", blueprintVersionId.versionId)
                .emit();


        } catch (Exception e) {
            auditTrailService.failure("admin-roles-audit-level-blueprint-version", e).emit();
            throw e;
        }
    }

    /**
     * Same sequence as the blueprint handler, for an artifact that still exists; both fields must
     * be JSON primitives.
     */
    @AuditInline
    @RequestMapping(value= "/publicapi/admin/roles-audit/level-artifact-existing", method = {RequestMethod.POST})
    public void auditArtifactExistingRoles(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try {
            try (Transaction t = transactionService.beginRead()) {
                AuthCtx authCtx = authService.getTicketOrKey(req);
                permissionsService.checkIsGovernArchitect(authCtx);
            }

            JsonObject variables = getRequestBodyAs(req, JsonObject.class);
            if (!variables.has("authIdentifier")) {
                throw ErrorContext.iae("authIdentifier required");
            }

            if (!variables.has("artifactId")) {
                throw ErrorContext.iae("artifactId required");
            }

            if (!variables.get("authIdentifier").isJsonPrimitive()) {
                throw ErrorContext.iae("authIdentifier must be a string");
            }

            if (!variables.get("artifactId").isJsonPrimitive()) {
                throw ErrorContext.iae("artifactId must be a string");
            }

            String authIdentifier = variables.get("authIdentifier").getAsString();
            String artifactId = variables.get("artifactId").getAsString();

            writeJSON(resp, rolesAndPermissionsService.auditAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authIdentifier, artifactId));


            auditTrailService
                .generic("admin-roles-audit-level-artifact-existing")
                .with("authIdentifier", authIdentifier)
                .with("artifactId", artifactId)
                .emit();
        } catch (Exception e) {
            auditTrailService.failure("admin-roles-audit-level-artifact-existing", e).emit();
            throw e;
        }
    }

    /**
     * Same sequence, for a deleted artifact; here only authIdentifier has a primitive check before
     * artifactId is read with getAsString.
     */
    @AuditInline
    @RequestMapping(value= "/publicapi/admin/roles-audit/level-artifact-deleted", method = {RequestMethod.POST})
    public void auditArtifactDeletedRoles(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try {
            try (Transaction t = transactionService.beginRead()) {
                AuthCtx authCtx = authService.getTicketOrKey(req);
                permissionsService.checkIsGovernArchitect(authCtx);
            }

            JsonObject variables = getRequestBodyAs(req, JsonObject.class);
            if (!variables.has("authIdentifier")) {
                throw ErrorContext.iae("authIdentifier required");
            }

            if (!variables.has("artifactId")) {
                throw ErrorContext.iae("artifactId required");
            }

            if (!variables.get("authIdentifier").isJsonPrimitive()) {
                throw ErrorContext.iae("authIdentifier must be a string");
            }

            String authIdentifier = variables.get("authIdentifier").getAsString();
            String artifactId = variables.get("artifactId").getAsString();

            writeJSON(resp, rolesAndPermissionsService.auditAssignedRolesAndPermissionsCtxAtArtifactDeletedLevel(authIdentifier, artifactId));

            auditTrailService
                .generic("admin-roles-audit-level-artifact-deleted")
                .with("authIdentifier", authIdentifier)
                .with("artifactId", artifactId)
                .emit();


        } catch (Exception e) {
            auditTrailService.failure("admin-roles-audit-level-artifact-deleted", e).emit();
            throw e;
        }
    }
}
