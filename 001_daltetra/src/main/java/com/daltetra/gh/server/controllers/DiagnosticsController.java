/*
 * Serves admin-only endpoints that start a diagnostics run, describe the latest diagnosis file and
 * stream that file as a download, each one relying on DiagnosticsService. Every handler authorizes
 * the caller inside a read transaction; run and getLatestDiagnosis also do their work inside it,
 * whereas getResults closes the transaction before it reads the file.
 */
package com.daltetra.gh.server.controllers;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import org.apache.commons.io.IOUtils;
import com.daltetra.gh.security.auth.UIAuthService;
import com.daltetra.gh.server.services.DiagnosticsService;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.File;
import java.io.FileInputStream;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class DiagnosticsController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private DiagnosticsService service;

    @AuditedCall({"msgType", 
            "admin-diagnostics-run"})
    @RequestMapping("/api/admin/diagnostics/run")
    public void run(HttpServletRequest req, HttpServletResponse resp, String options) throws Exception {
        // The user is resolved once, and that same AuthCtx is checked for admin rights and then
        // passed to the service together with the raw options string.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(u);
            writeJSON(resp, service.run(options, u));
        }
    }
    static DKULogger logger = DKULogger.getLogger("dku.diagnostics");
    
    @UIModel
    static class DiagnosisDesc {
        boolean exists;
        long size;
        long date;
    }
    
    @AuditNotNeeded
    @RequestMapping("/api/admin/diagnostics/get-latest-diagnosis")
    public void getLatestDiagnosis(HttpServletRequest req, HttpServletResponse resp, String name) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
    
            DiagnosisDesc dd = new DiagnosisDesc();
            File diagnosisFile = service.getLatestDiagnosisFile();
            if (diagnosisFile != null) {
                dd.exists = true;
                dd.size = diagnosisFile.length();
                dd.date = diagnosisFile.lastModified();
            }
            writeJSON(resp, dd);
        }
    }
    
    @AuditedCall({"msgType", 
            "admin-diagnostics-downsload"})
    @RequestMapping("/api/admin/diagnostics/get-results")
    public void getResults(HttpServletRequest req, HttpServletResponse resp, String name) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // Uses the admin check without XSRF, and the transaction closes before the file is
            // located and copied.
            authService.failIfNotAdminNoXSRF(req);
        }
    
        File diagnosisFile = service.getLatestDiagnosisFile();
        // A null result and a file that no longer exists both yield 404 with a plain-text message.
        if (diagnosisFile == null || !diagnosisFile.exists()) {
            resp.setStatus(404);
            resp.getWriter().write("diagnosis file not found");
        } else {
            try (FileInputStream is = new FileInputStream(diagnosisFile)) {
                // The header is set before the copy starts so that the download is named after the
                // file itself.
                resp.setHeader("Content-Disposition", "attachment; filename=\"" + diagnosisFile.getName() + "\"");
                IOUtils.copy(is, resp.getOutputStream());
            }
        }    
    }
}
