/*
 * Exposes admin HTTP endpoints under /api/admin/blueprint-version-migration-paths to get, list,
 * create, save, change the status of, delete, import and export blueprint version migration paths.
 * Each handler first resolves the caller's AuthCtx inside a short read transaction. That
 * transaction is closed before the context and request parameters are handed to the injected admin
 * migration path service, which performs the operation. Handlers marked AuditedCall declare their
 * audit message in the annotation. Handlers marked AuditInline emit a generic event on success, or
 * a failure event on any exception before rethrowing it. Import and export also pass through the
 * exported-entity migration service to unwrap or wrap the payload.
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
import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.import_export.ExportedEntity;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPathStatus;
import com.daltetra.gh.core.services.import_export.IExportedEntityMigrationService;
import com.daltetra.gh.core.services.migration_paths.IAdminBlueprintVersionMigrationPathsService;
import com.daltetra.gh.security.auth.UIAuthService;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class AdminBlueprintVersionMigrationPathController extends DIPInternalControllerBase {

    /**
     * Used only by the AuditInline handlers, which emit their own success and failure events
     * instead of relying on an annotation.
     */
    @Autowired
    private AuditTrailService auditTrailService;
    /**
     * Only read transactions are opened here, each scoped to resolving the current user and
     * nothing else.
     */
    @Autowired
    private TransactionService transactionService;
    /**
     * getMandatoryUser turns the incoming request into the AuthCtx that every service call below
     * receives.
     */
    @Autowired
    private UIAuthService authService;

    /**
     * Receives the AuthCtx on every call and performs all reads and changes of migration paths for
     * this controller.
     */
    @Autowired
    private IAdminBlueprintVersionMigrationPathsService adminBlueprintVersionMigrationPathsService;
    /**
     * Used only by import, to unwrap and migrate raw JSON, and by export, to wrap an entity for
     * download.
     */
    @Autowired
    private IExportedEntityMigrationService importExportMigrationService;

    /**
     * The placeholder in the audit values uses the same name as the request parameter below.
     */
    @AuditedCall(value = {"msgType", "admin-blueprint-version-migration-path-get",
            "migrationPathId", "${blueprintVersionMigrationPathId}"})
    @RequestMapping(value = "/api/admin/blueprint-version-migration-paths/get", method = RequestMethod.GET)
    public @ResponseBody BlueprintVersionMigrationPath get(
            HttpServletRequest req,
            @RequestParam String blueprintVersionMigrationPathId) throws Exception {
        // Declared outside the try block so the resolved context is still in scope after the
        // transaction closes.
        AuthCtx authCtx;
        // Try-with-resources closes the read transaction before returning, so the service call
        // that follows runs outside it.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return adminBlueprintVersionMigrationPathsService.getBlueprintVersionMigrationPath(authCtx, blueprintVersionMigrationPathId);
    }

    /**
     * Takes no parameters besides the request; the service decides which paths the given AuthCtx
     * may see.
     */
    @AuditedCall(value = {"msgType", "admin-blueprint-version-migration-paths-list"})
    @RequestMapping(value = "/api/admin/blueprint-version-migration-paths/list", method = RequestMethod.GET)
    public @ResponseBody List<BlueprintVersionMigrationPath> list(
            HttpServletRequest req) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return adminBlueprintVersionMigrationPathsService.listBlueprintVersionMigrationPaths(authCtx);
    }

    /**
     * Audited inline because the success event needs the id of the created path, which exists only
     * after the service returns.
     */
    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-version-migration-paths/create", method = RequestMethod.POST)
    @GovernAction(ActionType.BLUEPRINT_VERSION_MIGRATION_PATH_CREATE)
    public @ResponseBody BlueprintVersionMigrationPath create(
            HttpServletRequest req,
            @RequestParam BlueprintVersionMigrationPath blueprintVersionMigrationPath,
            @RequestParam String newIdentifier) throws Exception {
        // The outer try also covers user resolution, so a failure to resolve the caller is
        // recorded as a create failure too.
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // The submitted path and newIdentifier are passed unchanged; how newIdentifier is
            // applied is up to the service.
            BlueprintVersionMigrationPath createdBlueprintVersionMigrationPath = adminBlueprintVersionMigrationPathsService.createBlueprintVersionMigrationPath(authCtx, blueprintVersionMigrationPath, newIdentifier);
            // Records the id from the returned object, not from the submitted one.
            auditTrailService.generic("admin-blueprint-version-migration-path-create")
                    .with("migrationPathId", createdBlueprintVersionMigrationPath.id).emit();
            return createdBlueprintVersionMigrationPath;
        } catch (Exception e) {
            // Emits the failure event, then rethrows the same exception so the caller's error
            // handling still sees it.
            auditTrailService.failure("admin-blueprint-version-migration-path-create", e).emit();
            throw e;
        }
    }

    /**
     * Updates an existing path; the optional dangerZoneAccepted flag is forwarded to the service
     * as a plain boolean.
     */
    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-version-migration-paths/save", method = RequestMethod.PUT)
    @GovernAction(ActionType.BLUEPRINT_VERSION_MIGRATION_PATH_SAVE)
    public @ResponseBody BlueprintVersionMigrationPath save(
            HttpServletRequest req,
            @RequestParam BlueprintVersionMigrationPath blueprintVersionMigrationPath,
            @RequestParam(required = false) Boolean dangerZoneAccepted) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // Boolean.TRUE.equals maps the optional flag so that only an explicit true passes
            // true; an omitted parameter (null) or false both pass false.
            BlueprintVersionMigrationPath updatedBlueprintVersionMigrationPath = adminBlueprintVersionMigrationPathsService.saveBlueprintVersionMigrationPath(authCtx, blueprintVersionMigrationPath, Boolean.TRUE.equals(dangerZoneAccepted));
            // Unlike create, the audited id is taken from the submitted object rather than the one
            // the service returned.
            auditTrailService.generic("admin-blueprint-version-migration-path-save")
                    .with("migrationPathId", blueprintVersionMigrationPath.id).emit();
            return updatedBlueprintVersionMigrationPath;
        } catch (Exception e) {
            // Audits the failure under the save message type and rethrows the original exception.
            auditTrailService.failure("admin-blueprint-version-migration-path-save", e).emit();
            throw e;
        }
    }

    /**
     * Changes only the status, identified by id; the new status arrives as a
     * BlueprintVersionMigrationPathStatus request parameter.
     */
    @AuditedCall(value = {"msgType", "admin-blueprint-version-migration-path-update-status",
            "migrationPathId", "${blueprintVersionMigrationPathId}"})
    @RequestMapping(value = "/api/admin/blueprint-version-migration-paths/update-status", method = RequestMethod.PUT)
    @GovernAction(ActionType.BLUEPRINT_VERSION_MIGRATION_PATH_UPDATE_STATUS)
    public @ResponseBody BlueprintVersionMigrationPath updateStatus(
            HttpServletRequest req,
            @RequestParam String blueprintVersionMigrationPathId,
            @RequestParam BlueprintVersionMigrationPathStatus migrationPathStatus) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return adminBlueprintVersionMigrationPathsService.updateBlueprintVersionMigrationPathStatus(authCtx, blueprintVersionMigrationPathId, migrationPathStatus);
    }

    /**
     * Returns nothing on success; any outcome beyond an exception is left to the service.
     */
    @AuditedCall(value = {"msgType", "admin-blueprint-version-migration-path", "migrationPathId",
            "${blueprintVersionMigrationPathId}"})
    @RequestMapping(value = "/api/admin/blueprint-version-migration-paths/delete", method = RequestMethod.DELETE)
    @GovernAction(ActionType.BLUEPRINT_VERSION_MIGRATION_PATH_DELETE)
    public @ResponseBody void delete(
            HttpServletRequest req,
            @RequestParam String blueprintVersionMigrationPathId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        adminBlueprintVersionMigrationPathsService.deleteBlueprintVersionMigrationPath(authCtx, blueprintVersionMigrationPathId);
    }

    /**
     * Creates a path from an exported JSON payload under the blueprint named by blueprintId.
     */
    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-version-migration-paths/import", method = RequestMethod.POST)
    @GovernAction(ActionType.BLUEPRINT_VERSION_MIGRATION_PATH_IMPORT)
    public @ResponseBody BlueprintVersionMigrationPath importMigrationPath(
            HttpServletRequest req,
            @RequestParam JsonObject toImport,
            @RequestParam String blueprintId) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // The target class is passed so the exported-entity service knows which type to unwrap
            // and migrate the raw JSON into.
            BlueprintVersionMigrationPath migrationPathExport = importExportMigrationService.unwrapAndMigrateExportedEntity(
                    toImport, BlueprintVersionMigrationPath.class);
            // This endpoint always passes FAIL_IMPORT_ON_EXISTING_MIGRATION_OR_MISSING_VERSION;
            // the caller has no way to choose another import behavior.
            BlueprintVersionMigrationPath importedBlueprintVersionMigrationPath = adminBlueprintVersionMigrationPathsService.importBlueprintVersionMigrationPath(authCtx, migrationPathExport, blueprintId,BlueprintVersionExport.MigrationPathImportBehavior.FAIL_IMPORT_ON_EXISTING_MIGRATION_OR_MISSING_VERSION);
            auditTrailService.generic("admin-blueprint-version-migration-path-import")
                    .with("migrationPathId", importedBlueprintVersionMigrationPath.id).emit();
            return importedBlueprintVersionMigrationPath;
        } catch (Exception e) {
            // Any error from unwrapping, migrating or importing is audited as an import failure
            // and rethrown.
            auditTrailService.failure("admin-blueprint-version-migration-path-import", e).emit();
            throw e;
        }
    }

    /**
     * Mapped to POST even though it only reads, and it carries no GovernAction, unlike the
     * endpoints that change data.
     */
    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-version-migration-paths/export", method = RequestMethod.POST)
    public @ResponseBody ExportedEntity<BlueprintVersionMigrationPath> exportMigrationPath(
            HttpServletRequest req,
            @RequestParam String blueprintVersionMigrationPathId) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // Reads the path through the same service call as get, so the same AuthCtx rules apply
            // before anything is wrapped.
            BlueprintVersionMigrationPath blueprintVersionMigrationPath = adminBlueprintVersionMigrationPathsService.getBlueprintVersionMigrationPath(authCtx, blueprintVersionMigrationPathId);
            ExportedEntity<BlueprintVersionMigrationPath> export = importExportMigrationService.wrapToExportedEntity(blueprintVersionMigrationPath);
            // Records the requested id, which is known before the service call.
            auditTrailService.generic("admin-blueprint-version-migration-path-export")
                    .with("migrationPathId", blueprintVersionMigrationPathId).emit();
            return export;
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-migration-path-export", e).emit();
            throw e;
        }
    }
}
