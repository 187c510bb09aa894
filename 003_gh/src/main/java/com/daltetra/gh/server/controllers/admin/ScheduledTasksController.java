/*
 * Lets admins inspect the scheduler state and trigger a job by hand. Each endpoint opens a read
 * transaction only for the admin check. It closes that transaction before calling the scheduled
 * tasks service, so the status lookup and the triggered job both run after it has ended.
 */
package com.daltetra.gh.server.controllers.admin;

import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.maintainance.ScheduledTasksService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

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

    @AuditedCall({"msgType", "admin-get-scheduled-tasks-status"})
    @RequestMapping("/api/admin/scheduled-tasks/get-status")
    public void getSchedulerState(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        // The scheduler state is serialised as JSON straight to the response.
        writeJSON(resp, tasksService.getSchedulerState());
    }

    /**
     * The audit entry records the group and name of the job being fired, filled from the request
     * parameters of the same names.
     */
    @AuditedCall({"msgType", "admin-fire-scheduled-task", "jobGroup", "${jobGroup}", "jobName", "${jobName}"})
    @RequestMapping("/api/admin/scheduled-tasks/fire")
    public void fireNow(HttpServletRequest req, HttpServletResponse resp,
                        @RequestParam String jobGroup,
                        @RequestParam String jobName) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        // Both identifiers are required request parameters. Nothing is written to the response, so
        // a successful call returns an empty body.
        tasksService.fireNow(jobGroup, jobName);
    }

    private static final Logger logger = Logger.getLogger("dku.admin.scheduled");
}
