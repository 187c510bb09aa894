/*
 * Builds the usage-summary reports handed back as ReadyReport entries: getReports asks a
 * GlobalUsageSummaryBuilder for a global summary, converts it to a JSON object and wraps it under
 * the id "global-usage-summary".
 */
package com.daltetra.gh.reports;

import com.daltetra.dip.reports.ReportsManagementService.ReadyReport;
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
    private static final Logger logger = Logger.getLogger("dku.server.datasets");
    
    @Autowired
    private TransactionService transactionService;

    public UsageSummaryReportsBuilder() {
        SpringUtils.getInstance().autowire(this);
    }

    public List<ReadyReport> getReports() throws IOException {
        List<ReadyReport> ret = new ArrayList<>();
        GlobalUsageSummaryBuilder gusb = new GlobalUsageSummaryBuilder();
        logger.info("Building global report");
        // A failure while building the global summary is logged and swallowed, so the caller gets
        // an empty list instead of an exception.
        try {
            ret.add(new ReadyReport("global-usage-summary", JSON.toJsonObject(gusb.buildGlobalSummary(false))));
        } catch (Exception e) {
            logger.warn("Failed to build global report", e);
        }
        return ret;
    }

    /**
     * Derives three names from type and key, e.g. type "project" and key "p1" give
     * "project-usage-summary", "project-usage-summary-p1", and "project-usage-summary-" followed
     * by DKUtils.md5Base64("p1").
     */
    private static ReadyReport buildReadyReport(String type, String key, JsonObject reportData) {
        logger.info("Building " + type + " report for " + key);
        return new ReadyReport(type + "-usage-summary", type + "-usage-summary-" + key, type + "-usage-summary-" + DKUtils.md5Base64(key), reportData);
    }
}
