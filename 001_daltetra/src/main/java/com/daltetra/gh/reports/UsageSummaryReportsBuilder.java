/*
 * Produces the usage-summary reports for storage. getReports returns at most one report, the
 * global summary from the GlobalUsageSummaryBuilder bean converted to JSON. A failure while
 * building it is logged and gives an empty list.
 */
package com.daltetra.gh.reports;

import com.daltetra.dip.reports.ReportsManagementService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.activity.GlobalUsageSummaryBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class UsageSummaryReportsBuilder {

    @Autowired
    private TransactionService transactionService;

    /**
     * Autowired by hand because the class is created with new by the report service.
     */
    public UsageSummaryReportsBuilder() {
        SpringUtils.getInstance().autowire(this);
    }

    public List<ReportsManagementService.ReadyReport> getReports() throws IOException {

        List<ReportsManagementService.ReadyReport> ret = new ArrayList<>();

        GlobalUsageSummaryBuilder gusb = SpringUtils.getBean(GlobalUsageSummaryBuilder.class);

        logger.info("Building global report");

        try {
            // The report type is "global-usage-summary", and its data is the JSON form of
            // buildGlobalSummary(false).
            ret.add(new ReportsManagementService.ReadyReport("global-usage-summary", JSON.toJsonObject(gusb.buildGlobalSummary(false))));
        } catch (Exception e) {
            // The exception is not rethrown, so callers cannot tell an empty list from a failed
            // build except through this warning.
            logger.warn("Failed to build global report", e);
        }

        return ret;
    }

    /**
     * Derives three strings from the arguments: type "project" with key "ABC" gives
     * "project-usage-summary", "project-usage-summary-ABC", and "project-usage-summary-" followed
     * by the Base64 MD5 of "ABC".
     */
    private static ReportsManagementService.ReadyReport buildReadyReport(String type, String key, JsonObject reportData) {
        logger.info("Building " + type + " report for " + key);

        return new ReportsManagementService.ReadyReport(type + "-usage-summary", type + "-usage-summary-" + key, type + "-usage-summary-" + DKUtils.md5Base64(key), reportData);
    }

    private static final Logger logger = Logger.getLogger("dku.server.datasets");

}
