/*
 * Runs the users-mappings full sync as a scheduled Quartz job, wiring the service from Spring at
 * construction and reporting any failure back to the scheduler.
 */
package com.daltetra.gh.core.services.security.mappings;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Quartz will not start this job again while a previous run of the same job definition is still
 * executing.
 */
@DisallowConcurrentExecution
public class UsersMappingsSyncJob implements Job {

    @SuppressWarnings("unused") // Spring injection
    @Autowired
    private IUsersMappingsService usersMappingsService;

    public UsersMappingsSyncJob() {
        // Fills the autowired field here, because execute relies on it already being set.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        logger.info("Executing scheduled UsersMappingsSyncJob...");
        try {
            this.usersMappingsService.syncAll();
            logger.info("Successfully executed UsersMappingsSyncJob");
        } catch (Exception e) {
            logger.error("Error executing scheduled UsersMappingsSyncJob", e);
            throw new JobExecutionException(e);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("gh.services.users-mappings.users-mappings-sync-job");
}
