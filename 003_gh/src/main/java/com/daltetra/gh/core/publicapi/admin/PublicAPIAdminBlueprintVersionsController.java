/*
 * Serves the admin HTTP endpoints for the versions of one blueprint: list, create, read, save,
 * change status, delete and import. Each handler resolves an AuthCtx from the request and passes
 * it to the admin blueprints service. Where a version is addressed, the handler combines the
 * path's blueprintId and versionId into a BlueprintVersionId, and the service's UI model becomes
 * the response body. List, get, save and delete carry @AuditedCall metadata. Create, status update
 * and import instead emit a generic audit event after success, or a failure event for any
 * exception, which they then rethrow. Save and import compare ids inside the request body against
 * the path before calling the service.
 */
package com.daltetra.gh.core.publicapi.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;
import com.daltetra.gh.core.services.blueprints.IAdminBlueprintsService;
import com.daltetra.gh.core.services.import_export.IExportedEntityMigrationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.security.auth.MetaAuthService;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * getRequestBodyAs, used below to parse request bodies into a given type, is inherited from
 * PublicAPIControllerBase.
 */
@Controller
public class PublicAPIAdminBlueprintVersionsController extends PublicAPIControllerBase {

    /**
     * Only create, updateStatus and importVersion use this service, to record success and failure
     * events themselves.
     */
    @Autowired
    private AuditTrailService auditTrailService;

    /**
     * Every handler calls this once to resolve the caller's AuthCtx before it reaches the
     * blueprints service.
     */
    @Autowired
    private MetaAuthService authService;

    /**
     * Only importVersion uses this service, to turn the raw JSON body into a
     * BlueprintVersionExport.
     */
    @Autowired
    private IExportedEntityMigrationService importExportMigrationService;

    /**
     * Performs every version operation; the handlers here only authenticate, check ids and audit
     * around its calls.
     */
    @Autowired
    private IAdminBlueprintsService adminBlueprintsService;

    /**
     * The ${...} entries in this audit metadata name the handler's path variables.
     */
    @AuditedCall({
            "msgType", "admin-blueprint-versions-list",
            "blueprintId", "${blueprintId}"
    })
    @RequestMapping(value = "/publicapi/admin/blueprint/{blueprintId}/versions", method = RequestMethod.GET)
    @ResponseBody
    public List<UIBlueprintVersion> list(HttpServletRequest req,
                                         @PathVariable String blueprintId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        return adminBlueprintsService.listBlueprintVersionsByBlueprint(authCtx, blueprintId);
    }

    /**
     * Optional name and originVersionId arrive as null when the query omits them and are passed
     * through as is; newIdentifier is required.
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/admin/blueprint/{blueprintId}/versions", method = RequestMethod.POST)
    @GovernAction(ActionType.BLUEPRINT_VERSION_CREATE)
    @ResponseBody
    public UIBlueprintVersion create(HttpServletRequest req,
                                @PathVariable String blueprintId,
                                @RequestParam String newIdentifier,
                                @RequestParam(required = false) String name,
                                @RequestParam(required = false) String originVersionId
    ) throws Exception {
        try {
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            final UIBlueprintVersion uiBlueprintVersion = adminBlueprintsService.createBlueprintVersion(authCtx, blueprintId, newIdentifier, name, originVersionId, null);
            // The audited ids come from the version the service returned, not from the path.
            auditTrailService.generic("admin-blueprint-version-create")
                    .with("blueprintId", uiBlueprintVersion.blueprintVersion.id.blueprintId)
                    .with("versionId", uiBlueprintVersion.blueprintVersion.id.versionId)
                    .emit();
            return uiBlueprintVersion;
        } catch (Exception e) {
            // Anything thrown in the try block, from authentication or the service, is recorded as
            // a failure and rethrown unchanged, so the client still gets the error.
            auditTrailService.failure("admin-blueprint-version-create", e).emit();
            throw e;
        }
    }

    @AuditedCall({
            "msgType", "admin-blueprint-version-get",
            "blueprintId", "${blueprintId}",
            "versionId", "${versionId}"
    })
    @RequestMapping(value = "/publicapi/admin/blueprint/{blueprintId}/version/{versionId}", method = RequestMethod.GET)
    @ResponseBody
    public UIBlueprintVersion get(HttpServletRequest req,
                                         @PathVariable String blueprintId,
                                         @PathVariable String versionId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // BlueprintVersionId.build joins the two path segments into the key the service looks up.
        return adminBlueprintsService.getBlueprintVersion(authCtx, BlueprintVersionId.build(blueprintId, versionId));
    }

    @AuditedCall({
            "msgType", "admin-blueprint-version-save",
            "blueprintId", "${blueprintId}",
            "versionId", "${versionId}"
    })
    @RequestMapping(value = "/publicapi/admin/blueprint/{blueprintId}/version/{versionId}", method = RequestMethod.PUT)
    @GovernAction(ActionType.BLUEPRINT_VERSION_SAVE)
    @ResponseBody
    public UIBlueprintVersion save(HttpServletRequest req,
                                            @PathVariable String blueprintId,
                                            @PathVariable String versionId,
                                            @RequestParam(required = false) Boolean dangerZoneAccepted) throws Exception {
        // The body is parsed and checked before the caller is resolved, so an id mismatch raises
        // ValidationException before authentication runs.
        BlueprintVersion bv = getRequestBodyAs(req, BlueprintVersion.class);
        // Both checks run only when the body carries an id; with bv.id null, bv goes to the
        // service without comparison. StringUtils.equals is null-safe, so path "bp1" against body
        // blueprintId "bp2", or against a null blueprintId, throws "Blueprint IDs do not match:
        // bp1 , bp2" (or "... , null").
        if(bv.id != null && !StringUtils.equals(blueprintId, bv.id.blueprintId)) {
            throw new ValidationException("Blueprint IDs do not match: " + blueprintId + " , " + bv.id.blueprintId);
        }
        if(bv.id != null && !StringUtils.equals(versionId, bv.id.versionId)) {
            throw new ValidationException("Blueprint version IDs do not match: " + versionId + " , " + bv.id.versionId);
        }

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // Boolean.TRUE.equals maps a missing or false dangerZoneAccepted to false; only an
        // explicit true passes true.
        return adminBlueprintsService.saveBlueprintVersion(authCtx, bv, Boolean.TRUE.equals(dangerZoneAccepted));
    }

    @AuditInline
    @RequestMapping(value = "/publicapi/admin/blueprint/{blueprintId}/version/{versionId}/status", method = RequestMethod.PUT)
    @GovernAction(ActionType.BLUEPRINT_VERSION_STATUS_UPDATE)
    @ResponseBody
    public UIBlueprintVersion updateStatus(HttpServletRequest req,
                                    @PathVariable String blueprintId,
                                    @PathVariable String versionId) throws Exception {
        try {
            // The status body holds no id, so nothing is compared; the target version comes only
            // from the path.
            BlueprintVersionStatus bvs = getRequestBodyAs(req, BlueprintVersionStatus.class);
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            final UIBlueprintVersion uiBlueprintVersion = adminBlueprintsService.updateBlueprintVersionStatus(authCtx, BlueprintVersionId.build(blueprintId, versionId), bvs);
            // Unlike create, this event records the path ids rather than ids from the returned
            // version.
            auditTrailService.generic("admin-blueprint-version-update-status")
                    .with("blueprintId", blueprintId)
                    .with("versionId", versionId)
                    .emit();
            return uiBlueprintVersion;
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-version-update-status", e).emit();
            throw e;
        }
    }

    @AuditedCall({
            "msgType", "admin-blueprint-version-delete",
            "blueprintId", "${blueprintId}",
            "versionId", "${versionId}"
    })
    @RequestMapping(value = "/publicapi/admin/blueprint/{blueprintId}/version/{versionId}", method = RequestMethod.DELETE)
    @GovernAction(ActionType.BLUEPRINT_VERSION_DELETE)
    @ResponseBody
    public void delete(HttpServletRequest req,
                            @PathVariable String blueprintId,
                            @PathVariable String versionId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // The service's result is discarded; the endpoint answers with no body.
        adminBlueprintsService.deleteBlueprintVersion(authCtx, BlueprintVersionId.build(blueprintId, versionId));
    }

    @AuditInline
    @RequestMapping(value = "/publicapi/admin/blueprint/{blueprintId}/versions/import", method = RequestMethod.POST)
    @GovernAction(ActionType.BLUEPRINT_VERSION_IMPORT)
    @ResponseBody
    public UIBlueprintVersion importVersion(HttpServletRequest req,
                                          @PathVariable String blueprintId,
                                          @RequestParam(required = false) Boolean ignoreOriginVersionErrors,
                                          @RequestParam(required = false) UsersContainersValidationConfig.ValidationBehavior signoffImportRoles,
                                          @RequestParam(required = false) BlueprintVersionExport.MigrationPathImportBehavior migrationPathImportBehavior) throws Exception {
        try {
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            // The body is read as raw JSON so that unwrapAndMigrateExportedEntity, rather than
            // direct deserialization, produces the typed BlueprintVersionExport.
            JsonObject bpWithOriginVersionJson = getRequestBodyAs(req, JsonObject.class);
            final BlueprintVersionExport bpWithOriginVersion = importExportMigrationService.unwrapAndMigrateExportedEntity(bpWithOriginVersionJson, BlueprintVersionExport.class);
            // The blueprint id is compared only when every link from the export down to
            // blueprintId is non-null, so an export without that id reaches the service unchecked.
            // A present but different id, such as path "bp1" against export "bp2", throws before
            // the import.
            if(bpWithOriginVersion != null && bpWithOriginVersion.blueprintVersion != null &&
                    bpWithOriginVersion.blueprintVersion.id != null && bpWithOriginVersion.blueprintVersion.id.blueprintId != null &&
                    !StringUtils.equals(blueprintId, bpWithOriginVersion.blueprintVersion.id.blueprintId)) {
                throw new ValidationException("Blueprint IDs do not match: " + blueprintId + " , " + bpWithOriginVersion.blueprintVersion.id.blueprintId);
            }
            // Options the query leaves out get defaults: ignoreOriginVersionErrors false,
            // signoffImportRoles ALL, migrationPathImportBehavior
            // FAIL_IMPORT_ON_EXISTING_MIGRATION_OR_MISSING_VERSION.
            final UIBlueprintVersion uiBlueprintVersion = adminBlueprintsService.importBlueprintVersion(
                    authCtx,
                    bpWithOriginVersion,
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
}
