/*
 * Runs the usage report pipeline for the scheduled report job: UsageSummaryReportsBuilder produces
 * the reports, they are copied into a list and counted in the log, and the list is handed to
 * ReportsManagementService for storage.
 */
package com.daltetra.gh.maintainance;

import com.daltetra.dip.reports.ReportsManagementService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.reports.UsageSummaryReportsBuilder;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GenericUsageSummaryReportsService {
	
    /**
     * Self-autowiring fills the fields even when the instance is created with new rather than by
     * the container.
     */
    public GenericUsageSummaryReportsService() {
        SpringUtils.getInstance().autowire(this);
    }
	
	@Autowired
	private ReportsManagementService reportsManagementService;
	
	public void saveAll() throws Exception {
		logger.info("Start building report");
		
		logger.info("Building usage reports");
		UsageSummaryReportsBuilder builder = new UsageSummaryReportsBuilder();
		// The builder logs and drops a failed global report, so this list can be empty;
		// storeReports is still called with it.
		List<ReportsManagementService.ReadyReport> allReports = new ArrayList<>(builder.getReports());
		logger.infoV("Done building %d reports, storing them", allReports.size());
        reportsManagementService.storeReports(allReports);
		logger.infoV("done");
	}
	
	private static DKULogger logger = DKULogger.getLogger("dku.maint.usagereports");
}
