/*
 * Serves custom pages: fetching one by id, listing them, and exporting one as a downloadable file
 * narrowed by a list of artifact filters. Each handler resolves the caller's AuthCtx inside a
 * short read transaction, then calls ICustomPagesService or IExportService outside it. The get and
 * list handlers write JSON to the response, while the export handler streams the file produced by
 * the export service.
 */
package com.daltetra.gh.core.controllers;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.models.export.ExportFile;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.services.custom_pages.ICustomPagesService;
import com.daltetra.gh.core.services.export.IExportService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class CustomPagesController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UIAuthService authService;
    @Autowired
    private ICustomPagesService customPagesService;
    @Autowired
    private IExportService exportService;


    @AuditedCall({"msgType", "custom-page-get", "customPageId", "${customPageId}"})
    @RequestMapping(value = "/api/custom-pages/get", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @RequestParam String customPageId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // The page is serialized directly into the response through the inherited writeJSON, so
        // the handler itself returns nothing.
        writeJSON(resp, customPagesService.getCustomPage(authCtx, customPageId));
    }

    @AuditedCall({"msgType", "custom-pages-list"})
    @RequestMapping(value = "/api/custom-pages/list", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        writeJSON(resp, customPagesService.listCustomPages(authCtx));
    }

    /**
     * The audit message records the page id but not the filters.
     */
    @AuditedCall({"msgType", "custom-page-export", "customPageId", "${customPageId}"})
    @RequestMapping(value = "/api/custom-pages/export", method = RequestMethod.POST)
    public void customPageExport(HttpServletRequest req, HttpServletResponse resp,
        @RequestParam String customPageId,
        @RequestParam List<ArtifactFilter> artifactFilters) throws IOException, DKUSecurityException {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            // As with the artifact export, the user lookup here uses the NoXSRF variant.
            authCtx = authService.getMandatoryUserNoXSRF(req);
        }
        // The filters from the request are passed directly to exportCustomPage, which returns the
        // bytes, MIME type and file name used for the stream below.
        ExportFile file = exportService.exportCustomPage(authCtx, customPageId, artifactFilters);
        writeStream(resp, file.data, file.mimeType.mimeType, file.fileName);
    }
}
