/*
 * Serves two read-only licensing endpoints and writes each result as JSON through the base
 * controller's writeJSON. The intercom endpoint is guarded by a shared-secret check and returns
 * the license status. The admin endpoint returns the licensing limits status inside a read
 * transaction, after an admin check.
 */
package com.daltetra.gh.server.controllers;

import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.security.auth.UIAuthService;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class LicenseStatusController extends DIPInternalControllerBase {
    @Autowired
    private LicenseStatusService licenseService;

    @Autowired
    private LicenseEnforcementService limitsService;

    @Autowired
    private UIAuthService uiAuthService;

    @Autowired
    private SharedSecretAuthService ssAuthService;

    @Autowired
    private TransactionService transactionService;

    @AuditNotNeeded
    @RequestMapping("/api/intercom/get-licensing-status")
    public void getLicensingStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The shared-secret check runs before the status is fetched, so the status is written only
        // if the check returns normally. This call is marked as needing no audit.
        ssAuthService.failIfNoSharedSecret(req);
        writeJSON(resp, licenseService.getLicensingStatus());
    }

    @AuditedCall({"msgType", "admin-get-license-status"})
    @RequestMapping("/api/admin/get-limits-status")
    public void getLicensingLimitsStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The read transaction covers both the admin check and the limits lookup, and
        // try-with-resources closes it even when either one throws.
        try (Transaction t = transactionService.beginRead()) {
            uiAuthService.failIfNotAdmin(req);
            writeJSON(resp, limitsService.getLimitsStatus());
        }
    }

}
