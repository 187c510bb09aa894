/*
 * Quartz job that runs JGit garbage collection on the repository taken from the transaction
 * service's Git manager, logging the begin and end of each progress task. Any error is wrapped in
 * a JobExecutionException, and the logger call scope is closed in every case.
 */
package com.daltetra.gh.maintainance;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.git.jgit.JGitManager;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.EmptyProgressMonitor;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

@DisallowConcurrentExecution
public class GitGCTask implements Job {
	@Autowired
    private TransactionService transactionService;
	
	public GitGCTask() {
        SpringUtils.getInstance().autowire(this);
	}


	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// Only task begin and end are logged, as "Begin: <title> (<totalWork>)" and "End"; every
		// other progress callback keeps EmptyProgressMonitor's no-op behaviour.
		ProgressMonitor monitor = new EmptyProgressMonitor() {
			@Override
			public void endTask() {
				logger.info("End");
			}
			@Override
			public void beginTask(String title, int totalWork) {
				logger.info("Begin: " + title + " ("+totalWork+")");
			}
		};
		
		DKULogger.startCurrentCall();
		try {
			logger.info("Running global Git GC");
			// The error context tags logs and errors raised inside with "Git GC" and is popped
			// when the block exits, including on failure.
			try (ErrorContext.ACNDC c = ErrorContext.pushWithNDC("Git GC")) {
				// The cast requires a JGitManager; any other implementation throws
				// ClassCastException, which is reported as a job failure.
				JGitManager gitManager = (JGitManager) transactionService.getGitManager();
				Git git = gitManager.getSubGit("null").git;
				git.gc().setProgressMonitor(monitor).call();
			}
			logger.info("Done global Git GC");
		} catch (Exception e) {
			throw new JobExecutionException("Git GC failed", e);
		} finally {
			DKULogger.endCurrentCall();
		}
	}
	
	private static DKULogger logger = DKULogger.getLogger("dku.maint.git");
}
