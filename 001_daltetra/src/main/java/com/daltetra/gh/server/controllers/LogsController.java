/*
 * Admin-only endpoints that list server logs, return one log's content as JSON, and download logs
 * as an attachment. Each endpoint opens a read transaction only to run the admin check, then calls
 * LogsService after that transaction has closed. The download endpoint builds a file name from the
 * requested log name and today's date before streaming.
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

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class LogsController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private LogsService logsService;

    @AuditedCall({"msgType", "admin-logs-list"})
    @RequestMapping(value = "/api/admin/logs/list")
    public void listNames(HttpServletRequest req, HttpServletResponse resp)
            throws Exception {
        // The transaction wraps only the admin check; the listing itself runs outside it.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        writeJSON(resp, logsService.listLogs());
    }

    @AuditedCall({"msgType", "admin-log-get", "name", "${name}"})
    @RequestMapping(value = "/api/admin/logs/get-content")
    public void getContent(HttpServletRequest req, HttpServletResponse resp,
                           String name)
            throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        LogsService.LogDesc log = logsService.getLogContent(name);
        writeJSON(resp, log);
    }

    @AuditedCall({"msgType", "admin-logs-download", "name", "${name}"})
    @RequestMapping(value = "/api/admin/logs/get-files")
    public void getLogFiles(HttpServletRequest req, HttpServletResponse resp,
                            String name)
            throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // The NoXSRF variant of the admin check is used for the download.
            authService.failIfNotAdminNoXSRF(req);
        }
        // Date suffix in the "_yyyy_MM_dd" pattern, appended to the download file name.
        String now = DKUtils.getDateFormatter("_yyyy_MM_dd").print(new Date().getTime());
        String dlName;
        if (StringUtils.isNotBlank(name)) {
            // For name "backend.log", basename "backend" and extension "log" give "backend" +
            // suffix + ".log.gz".
            String basename = FilenameUtils.getBaseName(name);
            String extension = FilenameUtils.getExtension(name);
            dlName = basename + now + "." + extension + ".gz";
        } else {
            // With no log name, the download is named as a zip archive instead of a single gzip
            // file.
            dlName = "dssLogs" + now + ".zip";
        }

        String contentDisposition = String.format("attachment; filename=\"%s\"", dlName);
        // The header is set before anything is streamed, because headers cannot change once the
        // body has started.
        resp.setHeader("Content-Disposition", contentDisposition);

        logsService.streamLogs(name, true, resp.getOutputStream());
    }
}
