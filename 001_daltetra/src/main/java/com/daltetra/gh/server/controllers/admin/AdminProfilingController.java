/*
 * Exposes admin endpoints that list, download and delete backend performance profiles and that
 * read or save the profiler settings, each delegating to BackendProfilingService. Every endpoint
 * first runs an admin check inside a transaction from TransactionService. Reads use a read
 * transaction, while saving the settings uses a UI write transaction that is committed after the
 * save. Each call is audited under its own message type, and the download and delete audits also
 * record the requested id.
 */
package com.daltetra.gh.server.controllers.admin;

import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUProfiler;
import com.daltetra.gh.dao.ProfilingDAO;
import com.daltetra.gh.security.auth.UIAuthService;
import com.daltetra.gh.server.services.BackendProfilingService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class AdminProfilingController extends DIPInternalControllerBase {
    @Autowired
    BackendProfilingService backendProfilingService;

    @Autowired
    TransactionService transactionService;

    @Autowired
    UIAuthService authService;

    @AuditedCall({"msgType", "performance-profiles-list"})
    @RequestMapping(value = "/api/admin/profiling/list", method = {RequestMethod.GET})
    @ResponseBody
    public List<DKUProfiler.PerformanceProfile> listProfiles(HttpServletRequest req) throws Exception {
        // Profiles are listed inside the read transaction, after the admin check returns.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            return backendProfilingService.listProfiles();
        }

    }

    @AuditedCall({"msgType", "performance-profiles-get", "id", "${id}"})
    @RequestMapping(value = "/api/admin/profiling/get", method = {RequestMethod.GET})
    public void getProfile(HttpServletRequest req, HttpServletResponse resp, @RequestParam String id) throws Exception {
        // The read transaction covers only the admin check and is closed before the file is
        // streamed, so the download does not hold it. Unlike the other endpoints, this one uses
        // the NoXSRF variant of the admin check.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdminNoXSRF(req);
        }
        // The profile id is passed both to look up the file and as the download name.
        writeFileForDownload(resp, backendProfilingService.getProfileFile(id), "application/octet-stream", id);
    }

    @AuditedCall({"msgType", "performance-profiles-delete", "id", "${id}"})
    @RequestMapping(value = "/api/admin/profiling/delete", method = {RequestMethod.POST})
    @ResponseBody
    public Object deleteProfile(HttpServletRequest req, String id) throws Exception {
        // As in getProfile, the transaction is closed before deletion runs, but deletion only
        // happens once the admin check has returned.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        backendProfilingService.deleteProfile(id);
        // Returning null from a ResponseBody method gives the caller an empty payload.
        return null;
    }

    @AuditedCall({"msgType", "performance-profiles-config-get"})
    @RequestMapping(value = "/api/admin/profiling/get-config", method = {RequestMethod.GET})
    @ResponseBody
    public ProfilingDAO.ProfilerSettings getConfig(HttpServletRequest req) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            return backendProfilingService.getConfig();
        }
    }

    @AuditedCall({"msgType", "performance-profiles-config-save"})
    @RequestMapping(value = "/api/admin/profiling/save-config", method = {RequestMethod.POST})
    @ResponseBody
    public Object saveConfig(HttpServletRequest req, @RequestParam ProfilingDAO.ProfilerSettings config) throws Exception {
        // The admin check and the save share one write transaction; if either throws, the commit
        // below is never reached.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);
            backendProfilingService.saveConfig(config);
            t.commit("Saved profiler settings");
        }
        return null;
    }
}
