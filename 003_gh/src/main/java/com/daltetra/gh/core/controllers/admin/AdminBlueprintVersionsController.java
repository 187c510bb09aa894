/*
 * Serves the admin HTTP endpoints for blueprint versions: get, list, create, save, status change,
 * delete, import, export, existing-artifact count and analysis. Each handler resolves the calling
 * user inside a short read transaction, closes it, and passes the resulting AuthCtx to
 * IAdminBlueprintsService or IAdminBlueprintsAnalysisService. On success it emits an audit record
 * naming the blueprint and, in most cases, the version. Any exception is recorded as a failure
 * audit under the same message type and then rethrown unchanged. Import and export also go through
 * IExportedEntityMigrationService, which unwraps and migrates incoming JSON payloads and wraps
 * outgoing exports into an ExportedEntity envelope.
 */
package com.daltetra.gh.core.controllers.admin;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.import_export.ExportedEntity;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;
import com.daltetra.gh.core.services.blueprints.IAdminBlueprintsAnalysisService;
import com.daltetra.gh.core.services.blueprints.IAdminBlueprintsService;
import com.daltetra.gh.core.services.import_export.IExportedEntityMigrationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.security.auth.UIAuthService;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Holds no per-request state of its own; every handler builds its own AuthCtx from the request, so
 * nothing about the caller carries over between calls.
 */
@Controller
public class AdminBlueprintVersionsController extends DIPInternalControllerBase {
    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    /**
     * Turns the raw JSON import payload into a BlueprintVersionExport, and wraps exported versions
     * into an ExportedEntity for the response.
     */
    @Autowired
    private IExportedEntityMigrationService importExportMigrationService;

    @Autowired
    private IAdminBlueprintsService adminBlueprintsService;

    /**
     * Used only by the two analysis endpoints; every other operation here goes through
     * adminBlueprintsService.
     */
    @Autowired
    private IAdminBlueprintsAnalysisService adminBlueprintsAnalysisService;

    /**
     * The audit ids are read from the returned version, not from the request parameter, so they
     * show the record the service actually loaded.
     */
    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-versions/get", method = RequestMethod.GET)
    @ResponseBody
    public UIBlueprintVersion get(HttpServletRequest req, @RequestParam BlueprintVersionId blueprintVersionId) throws Exception {
        try {
            AuthCtx authCtx;
            // The read transaction spans only user resolution and is closed by try-with-resources
            // before the service call, so the service call is not made inside it; the same pattern
            // repeats in every handler below.
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            UIBlueprintVersion uiBlueprintVersion = adminBlueprintsService.getBlueprintVersion(authCtx, blueprintVersionId);
            auditTrailService.generic("admin-blueprint-version-get")
                    .with("blueprintId", uiBlueprintVersion.blueprintVersion.id.blueprintId)
                    .with("versionId", uiBlueprintVersion.blueprintVersion.id.versionId)
                    .emit();
            return uiBlueprintVersion;
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-get", e).emit();
            throw e;
        }
    }

    /**
     * Import takes an exported version as a JSON object and targets the blueprint named by
     * blueprintId; the three optional parameters tune how the service handles origin versions,
     * signoff roles and migration paths.
     */
    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-versions/import", method = RequestMethod.POST)
    @GovernAction(ActionType.BLUEPRINT_VERSION_IMPORT)
    @ResponseBody
    public UIBlueprintVersion importVersion(HttpServletRequest req,
                                            @RequestParam String blueprintId,
                                            @RequestParam JsonObject toImport,
                                            @RequestParam(required = false) Boolean ignoreOriginVersionErrors,
                                            @RequestParam(required = false) UsersContainersValidationConfig.ValidationBehavior signoffImportRoles,
                                            @RequestParam(required = false) BlueprintVersionExport.MigrationPathImportBehavior migrationPathImportBehavior) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // The payload is unwrapped and migrated before any check, so the id comparison below
            // sees the migrated BlueprintVersionExport rather than the raw JSON.
            BlueprintVersionExport blueprintVersionExport = importExportMigrationService.unwrapAndMigrateExportedEntity(toImport, BlueprintVersionExport.class);
            // The id check runs only when the whole chain export, blueprintVersion, id and
            // blueprintId is non-null; if any link is null the check is skipped and the export
            // goes to the service as it is.
            if (blueprintVersionExport != null && blueprintVersionExport.blueprintVersion != null && blueprintVersionExport.blueprintVersion.id != null && blueprintVersionExport.blueprintVersion.id.blueprintId != null) {
                // For example, a request for blueprintId orders with a payload whose version id
                // names billing throws a ValidationException here, which the outer catch records
                // as an import failure. StringUtils.equals also treats two nulls as equal and one
                // null as different.
                if (!StringUtils.equals(blueprintId, blueprintVersionExport.blueprintVersion.id.blueprintId)) {
                    throw new ValidationException("Blueprint IDs do not match: " + blueprintId + " , " + blueprintVersionExport.blueprintVersion.id.blueprintId);
                }
            }

            // Absent options get defaults: a null ignoreOriginVersionErrors becomes false, a null
            // signoffImportRoles becomes ALL, and a null migrationPathImportBehavior becomes
            // FAIL_IMPORT_ON_EXISTING_MIGRATION_OR_MISSING_VERSION.
            UIBlueprintVersion uiBlueprintVersion = adminBlueprintsService.importBlueprintVersion(authCtx,
                    blueprintVersionExport,
                    Boolean.TRUE.equals(ignoreOriginVersionErrors),
                    Optional.ofNullable(signoffImportRoles).orElse(UsersContainersValidationConfig.ValidationBehavior.ALL),
                    Optional.ofNullable(migrationPathImportBehavior)
                            .orElse(BlueprintVersionExport.MigrationPathImportBehavior.FAIL_IMPORT_ON_EXISTING_MIGRATION_OR_MISSING_VERSION));
            auditTrailService.generic("admin-blueprint-version-import")
                    .with("blueprintId", uiBlueprintVersion.blueprintVersion.id.blueprintId)
                    .with("versionId", uiBlueprintVersion.blueprintVersion.id.versionId)
                    .emit();
            return uiBlueprintVersion;
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-import", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-versions/export", method = RequestMethod.POST)
    @ResponseBody
    public ExportedEntity<BlueprintVersionExport> exportVersion(HttpServletRequest req, @RequestParam BlueprintVersionId blueprintVersionId) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // The service builds the export first, and it is then wrapped into an ExportedEntity
            // envelope; the envelope, not the bare export, is what the client receives.
            BlueprintVersionExport bpv = adminBlueprintsService.exportBlueprintVersion(authCtx, blueprintVersionId);
            ExportedEntity<BlueprintVersionExport> export = importExportMigrationService.wrapToExportedEntity(bpv);
            // The export object is not inspected here, so the audit ids come from the request
            // parameter.
            auditTrailService.generic("admin-blueprint-version-export")
                    .with("blueprintId", blueprintVersionId.blueprintId)
                    .with("versionId", blueprintVersionId.versionId)
                    .emit();
            return export;
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-export", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-versions/create", method = RequestMethod.POST)
    @GovernAction(ActionType.BLUEPRINT_VERSION_CREATE)
    @ResponseBody
    public UIBlueprintVersion create(HttpServletRequest req,
                                     @RequestParam String blueprintId,
                                     @RequestParam String newIdentifier,
                                     @RequestParam(required = false) String name,
                                     @RequestParam(required = false) String originVersionId) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // name and originVersionId are optional and are passed through unchanged, possibly
            // null; the resulting version id for the audit is read from the service's result.
            UIBlueprintVersion uiBlueprintVersion = adminBlueprintsService.createBlueprintVersion(authCtx, blueprintId, newIdentifier, name, originVersionId);
            auditTrailService.generic("admin-blueprint-version-create")
                    .with("blueprintId", uiBlueprintVersion.blueprintVersion.id.blueprintId)
                    .with("versionId", uiBlueprintVersion.blueprintVersion.id.versionId)
                    .emit();
            return uiBlueprintVersion;
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-create", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-versions/save", method = RequestMethod.PUT)
    @GovernAction(ActionType.BLUEPRINT_VERSION_SAVE)
    @ResponseBody
    public UIBlueprintVersion save(HttpServletRequest req, @RequestParam BlueprintVersion blueprintVersion, @RequestParam(required = false) Boolean dangerZoneAccepted) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // dangerZoneAccepted counts as true only when explicitly sent as true; an absent
            // parameter and false both pass false to the service.
            UIBlueprintVersion uiBlueprintVersion = adminBlueprintsService.saveBlueprintVersion(authCtx, blueprintVersion, Boolean.TRUE.equals(dangerZoneAccepted));
            auditTrailService.generic("admin-blueprint-version-save")
                    .with("blueprintId", uiBlueprintVersion.blueprintVersion.id.blueprintId)
                    .with("versionId", uiBlueprintVersion.blueprintVersion.id.versionId)
                    .emit();
            return uiBlueprintVersion;
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-save", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-versions/update-status", method = RequestMethod.PUT)
    @GovernAction(ActionType.BLUEPRINT_VERSION_STATUS_UPDATE)
    @ResponseBody
    public UIBlueprintVersion updateStatus(HttpServletRequest req,
                                           @RequestParam BlueprintVersionId blueprintVersionId,
                                           @RequestParam BlueprintVersionStatus blueprintVersionStatus) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // The new status is applied by the service, and the audit ids come from the returned
            // version after the update.
            UIBlueprintVersion uiBlueprintVersion = adminBlueprintsService.updateBlueprintVersionStatus(authCtx, blueprintVersionId, blueprintVersionStatus);
            auditTrailService.generic("admin-blueprint-version-update-status")
                    .with("blueprintId", uiBlueprintVersion.blueprintVersion.id.blueprintId)
                    .with("versionId", uiBlueprintVersion.blueprintVersion.id.versionId)
                    .emit();
            return uiBlueprintVersion;
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-update-status", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-versions/list", method = RequestMethod.GET)
    @ResponseBody
    public List<UIBlueprintVersion> list(HttpServletRequest req, @RequestParam(required = false) String blueprintId) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            List<UIBlueprintVersion> uiBlueprintVersions;
            // The audit object is created before the branch so the blueprintId field can be added
            // only when filtering, and it is emitted only after the listing has succeeded.
            AuditTrailService.EmittableAuditObj obj = auditTrailService.generic("admin-blueprint-versions-list");
            // A missing, empty or whitespace-only blueprintId lists versions of all blueprints;
            // for example, a single space fails isNotBlank and takes the else branch, and the
            // audit then carries no blueprintId.
            if (StringUtils.isNotBlank(blueprintId)) {
                obj.with("blueprintId", blueprintId);
                uiBlueprintVersions = adminBlueprintsService.listBlueprintVersionsByBlueprint(authCtx, blueprintId);
            } else {
                uiBlueprintVersions = adminBlueprintsService.listBlueprintVersions(authCtx);
            }
            obj.emit();
            return uiBlueprintVersions;
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-versions-list", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-versions/delete", method = RequestMethod.DELETE)
    @GovernAction(ActionType.BLUEPRINT_VERSION_DELETE)
    @ResponseBody
    public void delete(HttpServletRequest req, @RequestParam BlueprintVersionId blueprintVersionId) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            adminBlueprintsService.deleteBlueprintVersion(authCtx, blueprintVersionId);
            // Delete returns nothing, so the audit ids are taken from the request parameter.
            auditTrailService.generic("admin-blueprint-version-delete")
                    .with("blueprintId", blueprintVersionId.blueprintId)
                    .with("versionId", blueprintVersionId.versionId)
                    .emit();
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-delete", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-versions/count-existing-artifacts", method = RequestMethod.GET)
    @ResponseBody
    public long countBlueprintVersionExistingArtifacts(HttpServletRequest req,
                                                       @RequestParam BlueprintVersionId blueprintVersionId) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // The count is returned as produced by the service; the audit ids come from the
            // request because the result is only a number.
            long count = adminBlueprintsService.countBlueprintVersionExistingArtifacts(authCtx, blueprintVersionId);
            auditTrailService.generic("admin-blueprint-version-count-existing-artifacts")
                    .with("blueprintId", blueprintVersionId.blueprintId)
                    .with("versionId", blueprintVersionId.versionId)
                    .emit();
            return count;
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-count-existing-artifacts", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-versions/analysis", method = RequestMethod.GET)
    @ResponseBody
    public InfoMessage.InfoMessages analysis(HttpServletRequest req, @RequestParam BlueprintVersionId blueprintVersionId) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // The audit record is emitted before the analysis runs, so its ids come from the
            // request parameter and not from any analysis result.
            auditTrailService.generic("admin-blueprint-version-analysis")
                    .with("blueprintId", blueprintVersionId.blueprintId)
                    .with("versionId", blueprintVersionId.versionId)
                    .emit();
            return adminBlueprintsAnalysisService.analysis(authCtx, blueprintVersionId);
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-analysis", e).emit();
            throw e;
        }
    }

    /**
     * This overload shares the GET path and audit message type, but it analyses a BlueprintVersion
     * supplied in the request instead of one identified by id.
     */
    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-versions/analysis", method = RequestMethod.POST)
    @ResponseBody
    public InfoMessage.InfoMessages analysis(HttpServletRequest req, @RequestParam BlueprintVersion blueprintVersion) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // blueprintVersion.id must be non-null here; a null id throws a NullPointerException,
            // which the catch records as an analysis failure.
            auditTrailService.generic("admin-blueprint-version-analysis")
                    .with("blueprintId", blueprintVersion.id.blueprintId)
                    .with("versionId", blueprintVersion.id.versionId)
                    .emit();
            return adminBlueprintsAnalysisService.analysis(authCtx, blueprintVersion);
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-analysis", e).emit();
            throw e;
        }
    }
}
