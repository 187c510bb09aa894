/*
 * Registers this server's recurring maintenance, reporting, sign-off and user-mapping jobs with
 * the shared scheduled-task base class, and supplies the description shown for each. Every cron
 * expression can be overridden by a named parameter, and a built-in default is used otherwise.
 */
package com.daltetra.gh.maintainance;

import com.daltetra.dip.maintainance.AccessLogRotation;
import com.daltetra.dip.maintainance.DkuScheduledTasksService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.Params;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.core.services.security.mappings.UsersMappingsSyncJob;
import com.daltetra.gh.core.services.signoff.ResetSignoffJob;
import com.daltetra.gh.dao.GeneralSettingsDAO;

import java.io.IOException;

import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScheduledTasksService extends DkuScheduledTasksService {

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

	@Autowired
    private TransactionService dkuTransactionService;

	@Override
    protected String describe(String group, String name) {
		switch(name) {
		case "git-gc":
			return "Performs garbage collection and optimization on the internal Git repository";
		case "build-usage-summary-reports":
			return "Builds internal usage reports";
		case "access-log-rotate":
			return "Trigger nginx access log daily rotation";
		case "reset-signoff":
			return "Reset sign-offs according to their reset recurrence configuration";
		default:
			return "-";
		}
    }

    /**
    * Add tasks to the scheduler.
    */
    @Override
    protected void initScheduledTasks() throws IOException, SchedulerException {
		Params params = ApplicationConfigurator.getParams();
		
        // Quartz cron fields are seconds, minutes, hours, day of month, month and day of week, so
        // "0 5 5 * * ?" fires every day at 05:05:00.
        addCron(GitGCTask.class, "maintenance", "git-gc", params.getParam("dku.cron.expr.maintenance.git-gc", "0 5 5 * * ?"));
        addCron(AccessLogRotation.class, "maintenance", "access-log-rotate", params.getParam("dku.cron.expr.maintenance.access-log-rotate", "0 30 5 * * ?"));
        // "3 3 4 ? * 2" fires at 04:03:03 every Monday, since Quartz counts Sunday as day 1. The
        // parameter key ends in "summary-report" while the task name ends in "reports"; overrides
        // must use the key exactly as written.
        addCron(BuildGenericUsageSummaryReports.class, "reporting", "build-usage-summary-reports", params.getParam("dku.cron.expr.reporting.build-usage-summary-report", "3 3 4 ? * 2"));
        addCron(ResetSignoffJob.class, "signoff", "reset-signoff", params.getParam("dku.cron.expr.reset-signoffs",  "0 0 1 * * ?"));
        addCron(UsersMappingsSyncJob.class, "users-mappings", "sync", params.getParam("dku.cron.expr.users-mappings.sync", "0 0 3 * * ?"));
    }
}
