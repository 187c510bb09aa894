/*
 * Quartz job that runs the scheduled sign-off reset. @DisallowConcurrentExecution stops two runs
 * of it from overlapping. Its dependencies are injected through Spring in the constructor, because
 * Quartz creates the instance itself. Each run opens a new Govern action context for the reset
 * task, logs the start and the outcome, and wraps any failure in JobExecutionException.
 */
package com.daltetra.gh.core.services.signoff;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.context.GovernActionContext;
import com.daltetra.gh.core.models.history.ActionType;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

@DisallowConcurrentExecution
public class ResetSignoffJob implements Job {
    @Autowired
    private ISignoffsNoAuthService signoffsNoAuthService;

    /**
     * Quartz instantiates jobs reflectively, so the instance autowires itself here to get the
     * reset service.
     */
    public ResetSignoffJob() {
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        logger.info("Executing scheduled ResetSignoffJob...");
        // try-with-resources detaches the action context after the reset, whether it succeeds or
        // fails.
        try (GovernActionContext.ContextContainer cc = GovernActionContext.attachNewContext(ActionType.SIGNOFF_RESET_SCHEDULED_TASK, null)) {
            signoffsNoAuthService.resetScheduledSignoffs_noAuth();
            logger.info("Successfully executed ResetSignoffJob");
        } catch (Exception e) {
            logger.error("Error executing scheduled ResetSignoffJob", e);
            // Any exception, checked or not, is logged and then rethrown for Quartz as
            // JobExecutionException.
            throw new JobExecutionException(e);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("gh.services.signoff.reset-signoff-job");
}
