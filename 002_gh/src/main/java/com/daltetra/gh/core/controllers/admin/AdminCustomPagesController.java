/*
 * Exposes the admin HTTP endpoints for custom pages: create, save, delete, reading and saving the
 * page order, and batch import and export. Every handler first resolves the caller's AuthCtx
 * inside a read transaction, then delegates to IAdminCustomPagesService. Create, save, import and
 * export are marked @AuditInline and emit their own success or failure audit records in a
 * try/catch. Delete and the two order endpoints instead declare @AuditedCall with a message type,
 * and delete adds a ${customPageId} placeholder. Import and export handle lists, converting each
 * page through IExportedEntityMigrationService.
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
import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.import_export.CustomPageVisibilityImportBehavior;
import com.daltetra.gh.core.models.import_export.ExportedEntity;
import com.daltetra.gh.core.services.custom_pages.IAdminCustomPagesService;
import com.daltetra.gh.core.services.import_export.IExportedEntityMigrationService;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.security.auth.UIAuthService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class AdminCustomPagesController extends DIPInternalControllerBase {

    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UIAuthService authService;
    /**
     * Does the page work itself: create, save, delete, ordering, lookup and import. The controller
     * only adds auth, defaults and auditing around it.
     */
    @Autowired
    private IAdminCustomPagesService adminCustomPagesService;
    @Autowired
    private IExportedEntityMigrationService importExportMigrationService;

    /**
     * Creates a page from the submitted CustomPage under newIdentifier. The audit uses the id of
     * the created page, not a value from the request.
     */
    @AuditInline
    @RequestMapping(value = "/api/admin/custom-pages/create", method = RequestMethod.POST)
    @GovernAction(ActionType.CUSTOM_PAGE_CREATE)
    @ResponseBody
    public CustomPage create(HttpServletRequest req, @RequestParam CustomPage customPage, @RequestParam String newIdentifier) throws Exception {
        try {
            AuthCtx authCtx;
            // The read transaction covers only user resolution and is closed before the service
            // call.
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            CustomPage createdCustomPage = adminCustomPagesService.createCustomPage(authCtx, customPage, newIdentifier);
            auditTrailService.generic("admin-custom-page-create")
                    .with("customPageId", createdCustomPage.id)
                    .emit();
            return createdCustomPage;
        } catch (Exception e) {
            auditTrailService.failure("admin-custom-page-create", e).emit();
            throw e;
        }
    }

    /**
     * Saves an existing page and returns the version the service stored, whose id is audited.
     */
    @AuditInline
    @RequestMapping(value = "/api/admin/custom-pages/save", method = RequestMethod.PUT)
    @GovernAction(ActionType.CUSTOM_PAGE_SAVE)
    @ResponseBody
    public CustomPage save(HttpServletRequest req, @RequestParam CustomPage customPage) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            CustomPage updatedCustomPage = adminCustomPagesService.saveCustomPage(authCtx, customPage);
            auditTrailService.generic("admin-custom-page-save")
                    .with("customPageId", updatedCustomPage.id)
                    .emit();
            return updatedCustomPage;
        } catch (Exception e) {
            auditTrailService.failure("admin-custom-page-save", e).emit();
            throw e;
        }
    }

    @AuditedCall(value = {
            "msgType", "admin-custom-page-delete",
            "customPageId", "${customPageId}"
    })
    @RequestMapping(value = "/api/admin/custom-pages/delete", method = RequestMethod.DELETE)
    @GovernAction(ActionType.CUSTOM_PAGE_DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp, @RequestParam String customPageId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        adminCustomPagesService.deleteCustomPage(authCtx, customPageId);
        // Writes an empty JSON object as the body, so clients that parse the response as JSON
        // still get a valid document after a delete.
        writeEmptyJSONObj(resp);
    }

    /**
     * Stores the display order as a list of page IDs, and returns the list the service reports
     * after saving.
     */
    @AuditedCall({
            "msgType", "admin-custom-page-order-save"
    })
    @RequestMapping(value = "/api/admin/custom-pages/order", method = RequestMethod.PUT)
    @GovernAction(ActionType.CUSTOM_PAGE_ORDER_SAVE)
    @ResponseBody
    public List<String> saveOrder(HttpServletRequest req, @RequestParam List<String> customPageIds) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return adminCustomPagesService.saveOrder(authCtx, customPageIds);
    }

    @AuditedCall({
            "msgType", "admin-custom-page-order-get"
    })
    @RequestMapping(value = "/api/admin/custom-pages/order", method = RequestMethod.GET)
    @ResponseBody
    public List<String> getOrder(HttpServletRequest req) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return adminCustomPagesService.getOrder(authCtx);
    }

    /**
     * Imports a JSON array of exported page envelopes. Each element is migrated and imported in
     * array order.
     */
    @AuditInline
    @RequestMapping(value = "/api/admin/custom-pages/import", method = RequestMethod.POST)
    @GovernAction(ActionType.CUSTOM_PAGE_IMPORT)
    @ResponseBody
    @GHWriteTransaction
    public List<CustomPage> importCustomPages(HttpServletRequest req, @RequestParam JsonArray toImport, @RequestParam(required = false) CustomPageVisibilityImportBehavior customPagesVisibility) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            List<CustomPage> customPagesImported = new ArrayList<>();
            // Each element must be a JSON object, because Gson's getAsJsonObject throws on any
            // other kind. Any exception stops the loop, skips the success record and is audited as
            // a failure.
            for (JsonElement element : toImport) {
                JsonObject obj = element.getAsJsonObject();
                CustomPage customPageImport = importExportMigrationService.unwrapAndMigrateExportedEntity(obj, CustomPage.class);
                // When no visibility behavior is sent, imported pages use HIDDEN.
                CustomPage imported = adminCustomPagesService.importCustomPage(authCtx, customPageImport, Optional.ofNullable(customPagesVisibility).orElse(CustomPageVisibilityImportBehavior.HIDDEN));
                customPagesImported.add(imported);
            }
            // The success record lists the imported page IDs joined by commas, so importing pages
            // p1 and p2 records "p1,p2".
            auditTrailService.generic("admin-custom-page-import")
                    .with("ids", String.join(",", customPagesImported.stream().map(cp -> cp.id).toList()))
                    .emit();
            return customPagesImported;
        } catch (Exception e) {
            auditTrailService.failure("admin-custom-page-import", e).emit();
            throw e;
        }
    }

    /**
     * Exports the requested pages, one envelope per ID, in the order the IDs were given.
     */
    @AuditInline
    @RequestMapping(value = "/api/admin/custom-pages/export", method = RequestMethod.POST)
    @ResponseBody
    public List<ExportedEntity<CustomPage>> exportCustomPages(HttpServletRequest req, @RequestParam List<String> customPageIds) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            List<ExportedEntity<CustomPage>> exportCustomPages = new ArrayList<>();
            for (String customPageId : customPageIds) {
                // Each page is looked up individually. The first lookup that throws ends the
                // export with a failure record and no partial result.
                CustomPage page = adminCustomPagesService.getCustomPage(authCtx, customPageId);
                ExportedEntity<CustomPage> exportCustomPage = importExportMigrationService.wrapToExportedEntity(page);
                exportCustomPages.add(exportCustomPage);
            }
            // The audit records the requested IDs, comma-joined, rather than reading them back
            // from the exported pages.
            auditTrailService.generic("admin-custom-page-export")
                    .with("ids", String.join(",", customPageIds))
                    .emit();
            return exportCustomPages;
        } catch (Exception e) {
            auditTrailService.failure("admin-custom-page-export", e).emit();
            throw e;
        }
    }
}
