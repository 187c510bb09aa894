/*
 * Admin-only endpoints that list log names, return one log's content as JSON, and stream log files
 * as a download. Each endpoint checks admin rights inside a short read transaction. After closing
 * it, the endpoint calls LogsService with the name parameter.
 */
package com.daltetra.gh.server.controllers;

import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import com.daltetra.gh.security.auth.UIAuthService;
import com.daltetra.gh.server.services.LogsService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class LogsController extends DIPInternalControllerBase {

    @AuditedCall({"msgType", "admin-logs-list"})
    @RequestMapping("/api/admin/logs/list")
    public void listNames(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try( Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }

        writeJSON(resp, logsService.listLogs());
    }

    @AuditedCall({"msgType", "admin-log-get", "name", "${name}"})
    @RequestMapping("/api/admin/logs/get-content")
    public void getContent(HttpServletRequest req, HttpServletResponse resp, String name) throws Exception {
        try( Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }

        LogsService.LogDesc log = logsService.getLogContent(name);
        writeJSON(resp, log);
    }

    @AuditedCall({"msgType", "admin-logs-download", "name", "${name}"})
    @RequestMapping("/api/admin/logs/get-files")
    public void getLogFiles(HttpServletRequest req, HttpServletResponse resp, String name) throws Exception {
        try( Transaction t = transactionService.beginRead()) {
            // Uses the NoXSRF admin check, unlike the two JSON endpoints above.
            authService.failIfNotAdminNoXSRF(req);
        }
        // now is a suffix built from the "_yyyy_MM_dd" pattern. With name "backend.log", basename
        // is "backend" and extension is "log", so the file is offered as "backend" + now +
        // ".log.gz". A blank name is offered as "dssLogs" + now + ".zip".
        String now = DKUtils.getDateFormatter("_yyyy_MM_dd").print(new Date().getTime());
        String dlName;
        if (StringUtils.isNotBlank(name)) {
            String basename = FilenameUtils.getBaseName(name);
            String extension = FilenameUtils.getExtension(name);
            dlName = basename + now + "." + extension + ".gz";
        }
        else {
            dlName = "dssLogs" + now + ".zip";
        }
        String cd = String.format("attachment; filename=\"%s\"", dlName);
        // The header has to be set before streaming starts, since headers cannot change once the
        // servlet response is committed.
        resp.setHeader("Content-Disposition", cd);
        // name is passed through unchanged, blank included.
        logsService.streamLogs(name, true, resp.getOutputStream());
    }

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private LogsService logsService;
}
