package com.daltetra.gh.server.api.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.activity.GlobalUsageSummaryBuilder;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.security.auth.MetaAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Public API counterpart of the admin monitoring page: the global usage summary, for admins only.
 */
@Controller
public class PublicAPIMonitoringController extends PublicAPIControllerBase {

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private IPermissionsService permissionsService;

    @AuditedCall({"msgType", "admin-get-usage-summary"})
    @RequestMapping(value = "/publicapi/admin/monitoring/global-usage-summary", method = RequestMethod.GET)
    public void getGlobalUsageSummary(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The read transaction covers only the admin check, as in the UI controller.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        writeJSON(resp, SpringUtils.getBean(GlobalUsageSummaryBuilder.class).buildGlobalMonitoringReport());
    }
}
