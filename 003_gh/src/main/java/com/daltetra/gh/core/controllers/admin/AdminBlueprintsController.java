/*
 * Serves the admin HTTP endpoints for whole blueprints: get, list, create, save, delete, and
 * import or export of a blueprint together with its versions. Each handler resolves the calling
 * user inside a read transaction, closes it, and then calls IAdminBlueprintsService with the
 * resulting AuthCtx. Two audit styles are mixed here. Create, save and import-with-versions emit
 * audit records in their bodies and record failures before rethrowing. Get, list, delete and
 * export-with-versions declare their message type and fields as key/value pairs on @AuditedCall
 * and make no audit calls themselves.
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
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintExport;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.import_export.ExportedEntity;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig;
import com.daltetra.gh.core.models.ui.UIBlueprint;
import com.daltetra.gh.core.services.blueprints.IAdminBlueprintsService;
import com.daltetra.gh.core.services.import_export.IExportedEntityMigrationService;
import com.daltetra.gh.security.auth.UIAuthService;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class AdminBlueprintsController extends DIPInternalControllerBase {
    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    /**
     * Used only for the with-versions import and export, to unwrap incoming payloads and wrap
     * outgoing ones.
     */
    @Autowired
    private IExportedEntityMigrationService importExportMigrationService;

    @Autowired
    private IAdminBlueprintsService adminBlueprintsService;

    /**
     * Auditing is declared on the annotation as key/value pairs, with blueprintId given as a
     * placeholder that matches the request parameter's name; the body itself makes no audit call.
     */
    @AuditedCall({"msgType", "admin-blueprint-get", "blueprintId", "${blueprintId}"})
    @RequestMapping(value = "/api/admin/blueprints/get", method = RequestMethod.GET)
    @ResponseBody
    public UIBlueprint get(HttpServletRequest req, @RequestParam String blueprintId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // Returned directly from the service with no further checks; failures propagate without
        // any explicit failure audit in this method.
        return adminBlueprintsService.getBlueprint(authCtx, blueprintId);
    }

    /**
     * The Blueprint and its newIdentifier arrive as separate parameters, and the audit uses the id
     * on the returned UIBlueprint instead of either input.
     */
    @AuditInline
    @RequestMapping(value = "/api/admin/blueprints/create", method = RequestMethod.POST)
    @GovernAction(ActionType.BLUEPRINT_CREATE)
    @ResponseBody
    public UIBlueprint create(HttpServletRequest req,
                              @RequestParam Blueprint blueprint,
                              @RequestParam String newIdentifier) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // The user lookup above has already finished and its transaction is closed before this
            // service call starts.
            UIBlueprint b = adminBlueprintsService.createBlueprint(authCtx, blueprint, newIdentifier);
            auditTrailService.generic("admin-blueprint-create").with("blueprintId", b.blueprint.id).emit();
            return b;
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-create", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/blueprints/import-with-versions", method = RequestMethod.POST)
    @GovernAction(ActionType.BLUEPRINT_IMPORT)
    @ResponseBody
    public void importWithVersions(HttpServletRequest req,
                                   @RequestParam JsonObject toImport,
                                   @RequestParam(required = false) UsersContainersValidationConfig.ValidationBehavior signoffImportRoles,
                                   @RequestParam(required = false) BlueprintVersionExport.MigrationPathImportBehavior migrationPathImportBehavior) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // Unlike single-version import, no request parameter names the target blueprint, so
            // nothing is compared here; the blueprint id comes only from the payload.
            BlueprintExport bpWithVersions = importExportMigrationService.unwrapAndMigrateExportedEntity(toImport, BlueprintExport.class);
            // Absent options get the same defaults as single-version import, ALL for signoff roles
            // and FAIL_IMPORT_ON_EXISTING_MIGRATION_OR_MISSING_VERSION for migration paths. There
            // is no ignoreOriginVersionErrors option on this endpoint.
            adminBlueprintsService.importBlueprintWithVersions(
                    authCtx,
                    bpWithVersions,
                    Optional.ofNullable(signoffImportRoles).orElse(UsersContainersValidationConfig.ValidationBehavior.ALL),
                    Optional.ofNullable(migrationPathImportBehavior).orElse(BlueprintVersionExport.MigrationPathImportBehavior.FAIL_IMPORT_ON_EXISTING_MIGRATION_OR_MISSING_VERSION));
            // The audit reads bpWithVersions.blueprint.id from the payload only after the import
            // succeeds, so a failed import leaves only the failure record.
            auditTrailService.generic("admin-blueprint-with-versions-import")
                    .with("blueprintId", bpWithVersions.blueprint.id)
                    .emit();
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-with-versions-import", e).emit();
            throw e;
        }
    }

    /**
     * Uses declarative auditing like get; the export itself is built by the service and wrapped
     * here.
     */
    @AuditedCall({"msgType", "admin-blueprint-with-versions-export", "blueprintId", "${blueprintId}"})
    @RequestMapping(value = "/api/admin/blueprints/export-with-versions", method = RequestMethod.POST)
    @ResponseBody
    public ExportedEntity<BlueprintExport> exportWithVersions(HttpServletRequest req, @RequestParam String blueprintId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        BlueprintExport blueprintExport = adminBlueprintsService.exportBlueprintWithVersions(authCtx, blueprintId);
        // The result is wrapped in the same ExportedEntity type that
        // unwrapAndMigrateExportedEntity reads on import-with-versions.
        return importExportMigrationService.wrapToExportedEntity(blueprintExport);
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/blueprints/save", method = RequestMethod.PUT)
    @GovernAction(ActionType.BLUEPRINT_SAVE)
    @ResponseBody
    public UIBlueprint save(HttpServletRequest req, @RequestParam Blueprint blueprint) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // The audit id comes from the saved result returned by the service, not from the
            // submitted Blueprint.
            UIBlueprint b =  adminBlueprintsService.saveBlueprint(authCtx, blueprint);
            auditTrailService.generic("admin-blueprint-save").with("blueprintId", b.blueprint.id).emit();
            return b;
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-save", e).emit();
            throw e;
        }
    }

    /**
     * The list call carries no filter parameter, and its audit declaration names only the message
     * type.
     */
    @AuditedCall({"msgType", "admin-blueprints-list"})
    @RequestMapping(value = "/api/admin/blueprints/list", method = RequestMethod.GET)
    @ResponseBody
    public List<UIBlueprint> list(HttpServletRequest req) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return adminBlueprintsService.listBlueprints(authCtx);
    }

    /**
     * Deletion is delegated entirely to the service after the user is resolved; auditing is
     * declared on the annotation with the requested blueprintId.
     */
    @AuditedCall({"msgType", "admin-blueprint-delete", "blueprintId", "${blueprintId}"})
    @RequestMapping(value = "/api/admin/blueprints/delete", method = RequestMethod.DELETE)
    @GovernAction(ActionType.BLUEPRINT_DELETE)
    @ResponseBody
    public void delete(HttpServletRequest req, @RequestParam String blueprintId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        adminBlueprintsService.deleteBlueprint(authCtx, blueprintId);
    }
}
