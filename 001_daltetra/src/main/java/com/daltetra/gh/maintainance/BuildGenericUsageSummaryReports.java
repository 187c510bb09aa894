/*
 * Quartz job that builds and stores the usage summary reports through
 * GenericUsageSummaryReportsService, wrapping the run in a logger call scope and never running two
 * instances at once.
 */
package com.daltetra.gh.maintainance;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

@DisallowConcurrentExecution
public class BuildGenericUsageSummaryReports implements Job {

	/**
	 * Dependencies are injected through SpringUtils when the job is constructed, so the service
	 * field is set before execute runs.
	 */
	public BuildGenericUsageSummaryReports() {
        SpringUtils.getInstance().autowire(this);
	}
	
	@Autowired
	private GenericUsageSummaryReportsService service;
	
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		DKULogger.startCurrentCall();
		try {
			service.saveAll();
		} catch (Exception e) {
			// Any failure is wrapped so Quartz sees the run as failed; endCurrentCall still runs
			// in the finally block.
			throw new JobExecutionException("Building reports failed", e);
		} finally {
			DKULogger.endCurrentCall();
		}
	}
}
