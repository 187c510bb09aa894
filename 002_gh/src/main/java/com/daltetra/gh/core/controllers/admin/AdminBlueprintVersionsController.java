/*
 * Exposes the admin HTTP endpoints for blueprint versions: get, import, export, create, save,
 * status update, list, delete, artifact count and analysis. Every handler first resolves the
 * caller's AuthCtx inside a short read transaction, which is closed before any further work. It
 * then hands that context to IAdminBlueprintsService or IAdminBlueprintsAnalysisService. Each
 * handler writes a generic audit record with a message type, and usually the blueprintId and
 * versionId. If anything throws, a failure record is emitted under the same message type and the
 * original exception is rethrown unchanged. Import and export also go through
 * IExportedEntityMigrationService, which unwraps or wraps the exported-entity JSON envelope.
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

@Controller
public class AdminBlueprintVersionsController extends DIPInternalControllerBase {

    /**
     * Audit sink shared by all handlers. A record from generic(...) collects fields through
     * with(...) and is written only when emit() is called, as the list handler shows by building
     * it before the emit.
     */
    @Autowired
    private AuditTrailService auditTrailService;
    /**
     * Used here only to open the read transaction around user resolution. The service calls that
     * follow run after that transaction has been closed.
     */
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UIAuthService authService;
    /**
     * Converts between the exported-entity JSON envelope and model objects. Import uses it to
     * unwrap and migrate, and export uses it to wrap.
     */
    @Autowired
    private IExportedEntityMigrationService importExportMigrationService;
    @Autowired
    private IAdminBlueprintsService adminBlueprintsService;
    @Autowired
    private IAdminBlueprintsAnalysisService adminBlueprintsAnalysisService;

    /**
     * Returns one blueprint version as seen by the calling user, and audits the blueprint and
     * version IDs taken from the returned object.
     */
    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-versions/get", method = RequestMethod.GET)
    @ResponseBody
    public UIBlueprintVersion get(HttpServletRequest req, @RequestParam BlueprintVersionId blueprintVersionId) throws Exception {
        try {
            AuthCtx authCtx;
            // The try-with-resources closes the read transaction as soon as the user is resolved,
            // so only the auth lookup runs inside it.
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            UIBlueprintVersion uiBlueprintVersion = adminBlueprintsService.getBlueprintVersion(authCtx, blueprintVersionId);
            // The audited IDs come from the version the service returned, not from the request
            // parameter.
            auditTrailService.generic("admin-blueprint-version-get")
                    .with("blueprintId", uiBlueprintVersion.blueprintVersion.id.blueprintId)
                    .with("versionId", uiBlueprintVersion.blueprintVersion.id.versionId)
                    .emit();
            return uiBlueprintVersion;
        } catch (Exception e) {
            // The failure is recorded and the same exception is rethrown, so the HTTP error the
            // client sees is unchanged by auditing.
            auditTrailService.failure("admin-blueprint-version-get", e).emit();
            throw e;
        }
    }

    /**
     * Imports a version of an existing blueprint from an exported JSON envelope, after checking
     * that the envelope belongs to the blueprint named in the request.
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
            // Unwraps the envelope and migrates its content into a BlueprintVersionExport before
            // any checks run, so the checks below see the migrated shape.
            BlueprintVersionExport blueprintVersionExport = importExportMigrationService.unwrapAndMigrateExportedEntity(toImport, BlueprintVersionExport.class);
            // The mismatch check runs only when the export carries a non-null blueprintId. For
            // example, blueprintId "a" against an export id of "b" throws a ValidationException. A
            // missing id anywhere along that chain skips the check and leaves the decision to the
            // service.
            if (blueprintVersionExport != null && blueprintVersionExport.blueprintVersion != null && blueprintVersionExport.blueprintVersion.id != null
                    && blueprintVersionExport.blueprintVersion.id.blueprintId != null && !StringUtils.equals(blueprintId, blueprintVersionExport.blueprintVersion.id.blueprintId)) {
                throw new ValidationException("Blueprint IDs do not match: " + blueprintId + " , " + blueprintVersionExport.blueprintVersion.id.blueprintId);
            }
            // Optional flags get defaults here. A null or false ignoreOriginVersionErrors becomes
            // false, a null signoffImportRoles becomes ALL, and a null migrationPathImportBehavior
            // becomes FAIL_IMPORT_ON_EXISTING_MIGRATION_OR_MISSING_VERSION.
            UIBlueprintVersion uiBlueprintVersion = adminBlueprintsService.importBlueprintVersion(authCtx, blueprintVersionExport,
                    Boolean.TRUE.equals(ignoreOriginVersionErrors),
                    Optional.ofNullable(signoffImportRoles).orElse(UsersContainersValidationConfig.ValidationBehavior.ALL),
                    Optional.ofNullable(migrationPathImportBehavior).orElse(BlueprintVersionExport.MigrationPathImportBehavior.FAIL_IMPORT_ON_EXISTING_MIGRATION_OR_MISSING_VERSION));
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

    /**
     * Exports one version as an ExportedEntity envelope, the same shape that importVersion accepts
     * after unwrapping.
     */
    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-versions/export", method = RequestMethod.POST)
    @ResponseBody
    public ExportedEntity<BlueprintVersionExport> exportVersion(HttpServletRequest req, @RequestParam BlueprintVersionId blueprintVersionId) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // The service produces the export model first, and only then is it wrapped into the
            // envelope.
            BlueprintVersionExport bpv = adminBlueprintsService.exportBlueprintVersion(authCtx, blueprintVersionId);
            ExportedEntity<BlueprintVersionExport> export = importExportMigrationService.wrapToExportedEntity(bpv);
            // The audited IDs are taken from the request parameter, because the export result
            // carries no UIBlueprintVersion to read them from.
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

    /**
     * Creates a new version of the given blueprint under newIdentifier. name, originVersionId and
     * iconSettings are optional and are passed to the service as null when absent.
     */
    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-versions/create", method = RequestMethod.POST)
    @GovernAction(ActionType.BLUEPRINT_VERSION_CREATE)
    @ResponseBody
    public UIBlueprintVersion create(HttpServletRequest req,
                                     @RequestParam String blueprintId,
                                     @RequestParam String newIdentifier,
                                     @RequestParam(required = false) String name,
                                     @RequestParam(required = false) String originVersionId,
                                     @RequestParam(required = false) BlueprintVersion.IconSettings iconSettings) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            UIBlueprintVersion uiBlueprintVersion = adminBlueprintsService.createBlueprintVersion(authCtx, blueprintId, newIdentifier, name, originVersionId, iconSettings);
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

    /**
     * Saves a full BlueprintVersion sent by the client, and returns the saved version as the
     * service reports it.
     */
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
            // A dangerZoneAccepted that is absent or false reaches the service as false, so
            // acceptance must be sent explicitly as true.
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

    /**
     * Changes only the status of an existing version, and returns the updated version for the
     * client to refresh from.
     */
    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-versions/update-status", method = RequestMethod.PUT)
    @GovernAction(ActionType.BLUEPRINT_VERSION_STATUS_UPDATE)
    @ResponseBody
    public UIBlueprintVersion updateStatus(HttpServletRequest req, @RequestParam BlueprintVersionId blueprintVersionId, @RequestParam BlueprintVersionStatus blueprintVersionStatus) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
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

    /**
     * Lists versions, either for one blueprint or for all blueprints, depending on blueprintId.
     */
    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-versions/list", method = RequestMethod.GET)
    @ResponseBody
    public List<UIBlueprintVersion> list(HttpServletRequest req, @RequestParam(required = false) String blueprintId) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // The audit object is created before the branch so that blueprintId can be attached
            // only when a filter is applied. It is emitted once, after the listing succeeds.
            AuditTrailService.EmittableAuditObj obj = auditTrailService.generic("admin-blueprint-versions-list");
            List<UIBlueprintVersion> uiBlueprintVersions;
            // A null, empty or whitespace-only blueprintId counts as no filter, and every version
            // visible to the user is listed.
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

    /**
     * Deletes one version and returns no body.
     */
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
            // The audit is written only after the delete call returns. It uses the IDs from the
            // request, since nothing is returned.
            auditTrailService.generic("admin-blueprint-version-delete")
                    .with("blueprintId", blueprintVersionId.blueprintId)
                    .with("versionId", blueprintVersionId.versionId)
                    .emit();
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-delete", e).emit();
            throw e;
        }
    }

    /**
     * Returns the number the service counts as existing artifacts for the given version, and
     * audits the version it was asked about.
     */
    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-versions/count-existing-artifacts", method = RequestMethod.GET)
    @ResponseBody
    public long countBlueprintVersionExistingArtifacts(HttpServletRequest req, @RequestParam BlueprintVersionId blueprintVersionId) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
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

    /**
     * Runs analysis on a stored version identified by its ID, and returns the resulting info
     * messages.
     */
    @AuditInline
    @RequestMapping(value = "/api/admin/blueprint-versions/analysis", method = RequestMethod.GET)
    @ResponseBody
    public InfoMessage.InfoMessages analysis(HttpServletRequest req, @RequestParam BlueprintVersionId blueprintVersionId) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            // The success record is emitted before the analysis runs. If the analysis then throws,
            // both this record and a failure record are written.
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
     * POST overload of the same path that analyses a BlueprintVersion sent in the request, which
     * may differ from what is stored.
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
            // Audit IDs are read from the submitted version's id, which must therefore be present
            // for this handler to get past the audit.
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
