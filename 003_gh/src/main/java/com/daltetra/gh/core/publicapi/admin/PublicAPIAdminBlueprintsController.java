/*
 * Serves admin HTTP endpoints for blueprints: list, create, read, save, delete, and import of a
 * blueprint together with its versions. Each handler resolves an AuthCtx from the request and
 * delegates to the admin blueprints service, returning its UIBlueprint results as the response
 * body. List, get, save and delete carry @AuditedCall metadata. Create and import emit a generic
 * audit event with the resulting blueprint id on success, or a failure event for any exception
 * before rethrowing it. The import turns the raw JSON body into a BlueprintExport through the
 * migration service and fills unset options with defaults.
 */
package com.daltetra.gh.core.publicapi.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintExport;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig;
import com.daltetra.gh.core.models.ui.UIBlueprint;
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

@Controller
public class PublicAPIAdminBlueprintsController extends PublicAPIControllerBase {

    /**
     * Only create and importWithVersions use this service, to emit their own success and failure
     * events.
     */
    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private MetaAuthService authService;

    /**
     * Only importWithVersions uses this service, to turn the raw JSON body into a BlueprintExport.
     */
    @Autowired
    private IExportedEntityMigrationService importExportMigrationService;

    @Autowired
    private IAdminBlueprintsService adminBlueprintsService;

    @AuditedCall({
            "msgType", "admin-blueprints-list"
    })
    @RequestMapping(value = "/publicapi/admin/blueprints", method = RequestMethod.GET)
    @ResponseBody
    public List<UIBlueprint> list(HttpServletRequest req) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        return adminBlueprintsService.listBlueprints(authCtx);
    }

    @AuditInline
    @RequestMapping(value = "/publicapi/admin/blueprints", method = RequestMethod.POST)
    @GovernAction(ActionType.BLUEPRINT_CREATE)
    @ResponseBody
    public UIBlueprint create(HttpServletRequest req, @RequestParam String newIdentifier) throws Exception {
        try {
            // The body is parsed before the caller is resolved; anything either step throws is
            // caught below, audited as a failure and rethrown.
            Blueprint b = getRequestBodyAs(req, Blueprint.class);
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            final UIBlueprint uiBlueprint = adminBlueprintsService.createBlueprint(authCtx, b, newIdentifier);
            // The audited id is the one on the blueprint the service returned, not the
            // newIdentifier query value.
            auditTrailService.generic("admin-blueprint-create")
                    .with("blueprintId", uiBlueprint.blueprint.id)
                    .emit();
            return uiBlueprint;
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-create", e).emit();
            throw e;
        }
    }

    @AuditedCall({
            "msgType", "admin-blueprint-get",
            "blueprintId", "${blueprintId}"
    })
    @RequestMapping(value = "/publicapi/admin/blueprint/{blueprintId}", method = RequestMethod.GET)
    @ResponseBody
    public UIBlueprint get(HttpServletRequest req,
                                         @PathVariable String blueprintId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        return adminBlueprintsService.getBlueprint(authCtx, blueprintId);
    }

    @AuditedCall({
            "msgType", "admin-blueprint-save",
            "blueprintId", "${blueprintId}",
    })
    @RequestMapping(value = "/publicapi/admin/blueprint/{blueprintId}", method = RequestMethod.PUT)
    @GovernAction(ActionType.BLUEPRINT_SAVE)
    @ResponseBody
    public UIBlueprint save(HttpServletRequest req,
                                            @PathVariable String blueprintId) throws Exception {
        // Body parsing and the id check come before authentication, so a mismatch raises
        // ValidationException before the caller is resolved.
        Blueprint b = getRequestBodyAs(req, Blueprint.class);
        // The check runs whether or not the body has an id; StringUtils.equals treats a null b.id
        // as different from any path value. For example, path "bp1" with body id "bp2" throws
        // "Blueprint IDs do not match: bp1 , bp2".
        if(!StringUtils.equals(blueprintId, b.id)) {
            throw new ValidationException("Blueprint IDs do not match: " + blueprintId + " , " + b.id);
        }
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        return adminBlueprintsService.saveBlueprint(authCtx, b);
    }

    @AuditedCall({
            "msgType", "admin-blueprint-delete",
            "blueprintId", "${blueprintId}",
    })
    @RequestMapping(value = "/publicapi/admin/blueprint/{blueprintId}", method = RequestMethod.DELETE)
    @GovernAction(ActionType.BLUEPRINT_DELETE)
    @ResponseBody
    public void delete(HttpServletRequest req,
                            @PathVariable String blueprintId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // The endpoint returns no body; the blueprint to delete comes only from the path.
        adminBlueprintsService.deleteBlueprint(authCtx, blueprintId);
    }

    /**
     * No blueprint id appears in the path, so unlike the single-version import there is nothing to
     * compare.
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/admin/blueprint/import-with-versions", method = RequestMethod.POST)
    @GovernAction(ActionType.BLUEPRINT_IMPORT)
    @ResponseBody
    public UIBlueprint importWithVersions(HttpServletRequest req,
                                          @RequestParam(required = false) UsersContainersValidationConfig.ValidationBehavior signoffImportRoles,
                                          @RequestParam(required = false) BlueprintVersionExport.MigrationPathImportBehavior migrationPathImportBehavior) throws Exception {
        try {
            // The body stays raw JSON until unwrapAndMigrateExportedEntity converts it;
            // authentication follows this conversion.
            final JsonObject blueprintWithVersionsJson = getRequestBodyAs(req, JsonObject.class);
            final BlueprintExport blueprintExport = importExportMigrationService.unwrapAndMigrateExportedEntity(blueprintWithVersionsJson, BlueprintExport.class);
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            // Absent options default to ALL for signoffImportRoles and
            // FAIL_IMPORT_ON_EXISTING_MIGRATION_OR_MISSING_VERSION for
            // migrationPathImportBehavior, matching the single-version import.
            final UIBlueprint result = adminBlueprintsService.importBlueprintWithVersions(
                    authCtx,
                    blueprintExport,
                    Optional.ofNullable(signoffImportRoles).orElse(UsersContainersValidationConfig.ValidationBehavior.ALL),
                    Optional.ofNullable(migrationPathImportBehavior).orElse(BlueprintVersionExport.MigrationPathImportBehavior.FAIL_IMPORT_ON_EXISTING_MIGRATION_OR_MISSING_VERSION));
            auditTrailService.generic("admin-blueprint-with-versions-import")
                    .with("blueprintId", result.blueprint.id)
                    .emit();
            return result;
        } catch (Exception e) {
            auditTrailService.failure("admin-blueprint-with-versions-import", e).emit();
            throw e;
        }
    }
}
