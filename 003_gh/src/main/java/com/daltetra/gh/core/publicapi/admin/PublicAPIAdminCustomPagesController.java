/*
 * Serves admin HTTP endpoints for custom pages: read, list, create, save and delete a page, and
 * read or replace the order of pages. Each handler resolves an AuthCtx from the request and
 * delegates to the admin custom pages service. The five per-page handlers write their results
 * straight to the HttpServletResponse with writeJSON, and delete writes an empty JSON object. The
 * two order handlers return their lists through @ResponseBody instead. Create and save emit their
 * own success audit with the page id, or a failure audit before rethrowing; the other handlers
 * carry @AuditedCall metadata.
 */
package com.daltetra.gh.core.publicapi.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.services.custom_pages.IAdminCustomPagesService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.security.auth.MetaAuthService;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * getRequestBodyAs, writeJSON and writeEmptyJSONObj are inherited from PublicAPIControllerBase.
 */
@Controller
public class PublicAPIAdminCustomPagesController extends PublicAPIControllerBase {

    /**
     * Only create and save use this service, to emit their own success and failure events.
     */
    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private MetaAuthService authService;

    /**
     * Holds all custom page logic; handlers add only authentication, id checks, audit and
     * serialization.
     */
    @Autowired
    private IAdminCustomPagesService adminCustomPagesService;

    @AuditedCall({
            "msgType", "admin-custom-page-get",
            "customPageId", "${customPageId}"
    })
    @RequestMapping(value = "/publicapi/admin/custom-page/{customPageId}", method = RequestMethod.GET)
    public void get(HttpServletRequest req,
                    HttpServletResponse resp,
                    @PathVariable String customPageId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        CustomPage customPage = adminCustomPagesService.getCustomPage(authCtx, customPageId);
        // The page is written to the response with writeJSON instead of being returned, which is
        // why this handler has no @ResponseBody.
        writeJSON(resp, customPage);
    }

    @AuditedCall({
            "msgType", "admin-custom-pages-list"
    })
    @RequestMapping(value = "/publicapi/admin/custom-pages", method = RequestMethod.GET)
    public void list(HttpServletRequest req,
                     HttpServletResponse resp) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        List<CustomPage> customPages = adminCustomPagesService.listCustomPages(authCtx);
        writeJSON(resp, customPages);
    }

    @AuditInline
    @RequestMapping(value = "/publicapi/admin/custom-pages", method = RequestMethod.POST)
    @GovernAction(ActionType.CUSTOM_PAGE_CREATE)
    public void create(HttpServletRequest req,
                       HttpServletResponse resp,
                       @RequestParam String newIdentifier) throws Exception {
        try {
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            // Authentication runs before body parsing here, the reverse of the blueprint create; a
            // failure in either step is audited below.
            CustomPage customPage = getRequestBodyAs(req, CustomPage.class);

            CustomPage createdCustomPage = adminCustomPagesService.createCustomPage(authCtx, customPage, newIdentifier);
            // The audited id is the one on the page the service created, not the newIdentifier
            // query value.
            auditTrailService.generic("admin-custom-page-create")
                    .with("customPageId", createdCustomPage.id)
                    .emit();
            writeJSON(resp, createdCustomPage);
        } catch (Exception e) {
            auditTrailService.failure("admin-custom-page-create", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/publicapi/admin/custom-page/{customPageId}", method = RequestMethod.PUT)
    @GovernAction(ActionType.CUSTOM_PAGE_SAVE)
    public void save(HttpServletRequest req,
                     HttpServletResponse resp,
                     @PathVariable String customPageId) throws Exception {
        // The id check sits inside the try, so a mismatch is also recorded as a failed save before
        // it propagates.
        try {
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);

            CustomPage customPage = getRequestBodyAs(req, CustomPage.class);
            // StringUtils.equals is null-safe, so a body with a null id never matches the path and
            // is rejected. For example, path "p1" with body id "p2" throws "Custom pages IDs do
            // not match: p1 , p2".
            if(!StringUtils.equals(customPageId, customPage.id)) {
                throw new ValidationException("Custom pages IDs do not match: " + customPageId + " , " + customPage.id);
            }
            
            CustomPage savedCustomPage = adminCustomPagesService.saveCustomPage(authCtx, customPage);
            auditTrailService.generic("admin-custom-page-save")
                    .with("customPageId", savedCustomPage.id)
                    .emit();
            writeJSON(resp, savedCustomPage);
        } catch (Exception e) {
            auditTrailService.failure("admin-custom-page-save", e).emit();
            throw e;
        }
    }

    @AuditedCall({
            "msgType", "admin-custom-page-delete",
            "customPageId", "${customPageId}"
    })
    @RequestMapping(value = "/publicapi/admin/custom-page/{customPageId}", method = RequestMethod.DELETE)
    @GovernAction(ActionType.CUSTOM_PAGE_DELETE)
    public void delete(HttpServletRequest req,
                       HttpServletResponse resp,
                       @PathVariable String customPageId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        adminCustomPagesService.deleteCustomPage(authCtx, customPageId);
        // The response body is an empty JSON object rather than nothing, unlike the blueprint
        // deletes that return void.
        writeEmptyJSONObj(resp);
    }

    @AuditedCall({
            "msgType", "admin-custom-page-order-save"
    })
    @RequestMapping(value = "/publicapi/admin/custom-pages/order", method = RequestMethod.PUT)
    @GovernAction(ActionType.CUSTOM_PAGE_ORDER_SAVE)
    @ResponseBody
    public List<String> saveOrder(HttpServletRequest req,
                                  HttpServletResponse resp) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // The anonymous TypeToken subclass preserves the List<String> element type that erasure
        // would otherwise lose, so the body is read as a JSON array of page ids.
        List<String> customPageIds = getRequestBodyAs(req, new TypeToken<List<String>>() {});
        // The response is the list the service returns, which need not be the list that was sent.
        return adminCustomPagesService.saveOrder(authCtx, customPageIds);
    }

    @AuditedCall({
            "msgType", "admin-custom-page-order-get"
    })
    @RequestMapping(value = "/publicapi/admin/custom-pages/order", method = RequestMethod.GET)
    @ResponseBody
    public List<String> getOrder(HttpServletRequest req,
                                 HttpServletResponse resp) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // Returns the stored page id order as a JSON array through @ResponseBody.
        return adminCustomPagesService.getOrder(authCtx);
    }
}
