/*
 * Gives admins two endpoints over the scheduled-task service: one writes the scheduler state as
 * JSON and one triggers a named job at once. Each call first checks admin rights inside a read
 * transaction that is closed before the service is called. A check that throws therefore stops the
 * request before any state is read or any job fires.
 */
package com.daltetra.gh.server.controllers.admin;

import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.maintainance.ScheduledTasksService;
import com.daltetra.gh.security.auth.UIAuthService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ScheduledTasksController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private ScheduledTasksService tasksService;

    private static final Logger logger = Logger.getLogger("dku.admin.scheduled");


    @AuditedCall({"msgType", "admin-get-scheduled-tasks-status"})
    @RequestMapping("/api/admin/scheduled-tasks/get-status")
    public void getSchedulerState(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        writeJSON(resp, tasksService.getSchedulerState());
    }

    /**
     * The audit annotation lists alternating keys and values; the jobGroup and jobName entries use
     * ${...} references that match the two request parameter names.
     */
    @AuditedCall({"msgType", "admin-fire-scheduled-task", "jobGroup", "${jobGroup}", "jobName", "${jobName}"})
    @RequestMapping("/api/admin/scheduled-tasks/fire")
    public void fireNow(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam String jobGroup, @RequestParam String jobName) throws Exception {
        // Both parameters are required, so Spring rejects a request lacking either one before this
        // method runs.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        tasksService.fireNow(jobGroup, jobName);
    }


}
