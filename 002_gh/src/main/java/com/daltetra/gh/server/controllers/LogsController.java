/*
 * Serves HTTP endpoints that list, show and download two sets of log files: the general logs, open
 * only to administrators, and the Python script logs, open only to callers who pass the Govern
 * architect permission check. Each handler runs its permission check inside a read transaction.
 * The try-with-resources closes that transaction before any file work begins, so listing, tailing
 * and streaming all run outside it. The file work itself is delegated to LogsService. Lists and
 * tail views are written back as JSON. Downloads set an attachment header and then stream
 * compressed bytes straight into the response output stream.
 */
package com.daltetra.gh.server.controllers;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.security.auth.UIAuthService;
import com.daltetra.gh.server.services.LogsService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class LogsController extends DIPInternalControllerBase {
    @Autowired private TransactionService transactionService;
    @Autowired private UIAuthService authService;
    @Autowired private LogsService logsService;
    @Autowired private IPermissionsService permissionsService;

    @AuditedCall({"msgType", "admin-logs-list"})
    @RequestMapping("/api/admin/logs/list")
    public void listNames(final HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The transaction covers only the authentication check. If failIfNotAdmin throws, the
        // exception propagates once the transaction has closed, and nothing is written to the
        // response.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        // The service logs a failed directory walk instead of rethrowing it, so this can return a
        // partial or empty list rather than an error.
        writeJSON(resp, logsService.listLogs());
    }

    @AuditedCall({"msgType", "admin-log-get", "name", "${name}"})
    @RequestMapping("/api/admin/logs/get-content")
    public void getContent(final HttpServletRequest req, HttpServletResponse resp,
            final String name) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        // The service resolves name inside the logs folder and returns its last 1000 lines. A name
        // whose canonical path falls outside that folder raises SecurityException.
        LogsService.LogDesc log = logsService.getLogContent(name);
        writeJSON(resp, log);
    }

    @AuditedCall({"msgType", "admin-logs-download", "name", "${name}"})
    @RequestMapping("/api/admin/logs/get-files")
    public void getLogFiles(final HttpServletRequest req, HttpServletResponse resp, String name) throws Exception {

        try (Transaction t = transactionService.beginRead()) {
            // Both download endpoints use the NoXSRF variants of the checks, whereas the JSON
            // endpoints use the standard variants.
            authService.failIfNotAdminNoXSRF(req);
        }

        // The header has to be set before anything is written to the output stream below, because
        // headers can no longer change once the response starts.
        String dlName = DKUtils.getCompressedLogFileName(name);
        resp.setHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", dlName));
        // Passing true makes a non-blank name produce a gzip of that one file. A blank or null
        // name produces a zip archive of every log file in the folder.
        logsService.streamLogs(name, true, resp.getOutputStream());

    }

    @AuditedCall({"msgType", "govern-architect-python-script-logs-list"})
    @RequestMapping("/api/admin/python-script-logs/list")
    public void pythonScriptsListNames(final HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // getMandatoryUser resolves the caller's identity, and the following check then
            // requires the Govern architect permission instead of admin rights.
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkIsGovernArchitect(authCtx);
        }
        writeJSON(resp, logsService.listPythonScriptsLogs());
    }

    @AuditedCall({"msgType", "govern-architect-python-script-logs-get-content", "name", "${name}"})
    @RequestMapping("/api/admin/python-script-logs/get-content")
    public void pythonScriptGetContent(final HttpServletRequest req, HttpServletResponse resp, final String name) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkIsGovernArchitect(authCtx);
        }
        // This behaves like getContent, except that the name is resolved inside the python-scripts
        // subfolder.
        LogsService.LogDesc log = logsService.getPythonScriptLogContent(name);
        writeJSON(resp, log);
    }

    @AuditedCall({"msgType", "govern-architect-python-script-logs-download", "name", "${name}"})
    @RequestMapping("/api/admin/python-script-logs/get-files")
    public void pythonScriptsGetLogFiles(final HttpServletRequest req, HttpServletResponse resp, String name) throws Exception {

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            permissionsService.checkIsGovernArchitect(authCtx);
        }

        String dlName = DKUtils.getCompressedLogFileName(name);
        resp.setHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", dlName));
        // As in getLogFiles, a blank name downloads a zip archive of all Python script logs.
        logsService.streamPythonScriptLogs(name, true, resp.getOutputStream());

    }
}
