/*
 * Serves read-only custom page endpoints under /publicapi over GET. Every handler resolves an
 * AuthCtx from the request through MetaAuthService before anything else. It then calls
 * ICustomPagesService with that context and writes the returned value as JSON through writeJSON
 * from PublicAPIControllerBase. The audit annotations record a message type, plus the page id for
 * single-page requests.
 */
package com.daltetra.gh.core.publicapi;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.services.custom_pages.ICustomPagesService;
import com.daltetra.gh.security.auth.MetaAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class PublicAPICustomPagesController extends PublicAPIControllerBase {
    @Autowired private MetaAuthService authService;

    @Autowired private ICustomPagesService customPagesService;

    @AuditedCall({"msgType", "custom-pages-list"})
    @RequestMapping(value = "/publicapi/custom-pages", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        // The caller's AuthCtx is the only argument, so the list cannot be narrowed from this URL.
        writeJSON(resp, customPagesService.listCustomPages(authCtx));
    }

    @AuditedCall({"msgType", "custom-page-get", "customPageId", "${customPageId}"})
    @RequestMapping(value = "/publicapi/custom-page/{customPageId}", method = RequestMethod.GET)
    public void get(HttpServletRequest req,
                    HttpServletResponse resp,
                    @PathVariable String customPageId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        // customPageId comes straight from the path and is not checked here; whatever the service
        // returns for it is written out as it is.
        CustomPage customPage = customPagesService.getCustomPage(authCtx, customPageId);

        writeJSON(resp, customPage);
    }
}
