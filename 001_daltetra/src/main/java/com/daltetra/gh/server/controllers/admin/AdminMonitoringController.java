/*
 * Serves an admin-only endpoint that returns a global usage report as JSON. The caller is checked
 * for admin rights inside a short read transaction. The report is built by a
 * GlobalUsageSummaryBuilder fetched from the Spring context and written to the response after that
 * transaction has closed.
 */
package com.daltetra.gh.server.controllers.admin;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.activity.GlobalUsageSummaryBuilder;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class AdminMonitoringController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @AuditedCall({"msgType", "admin-get-usage-summary"})
    @RequestMapping("/api/admin/monitoring/get-global-usage-summary")
    public void getGlobalUsageSummary(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // If the admin check throws, the try-with-resources block closes the transaction and the
        // exception propagates before any JSON is written.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        writeJSON(resp, SpringUtils.getBean(GlobalUsageSummaryBuilder.class).buildGlobalMonitoringReport());
    }
    private static final Logger logger = Logger.getLogger("dku.admin.monitoringpapi.js");

}
