/*
 * Admin-only public API for license management: it reads the combined licensing status, installs a
 * license, and computes license usage across several instances. Each endpoint first resolves the
 * caller and checks admin rights inside a transaction. setLicense does its work in a write
 * transaction and commits, while the two status endpoints only read. Results go out as JSON,
 * either through writeJSON or as a @ResponseBody return value.
 */
package com.daltetra.gh.server.api;

import com.daltetra.dip.license.License;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.server.services.licensing.MultiInstancesLicenseStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.security.PermissionsService;
import com.daltetra.gh.security.auth.MetaAuthService;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;
import com.daltetra.gh.server.services.licensing.RegistrationService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPILicensingController extends PublicAPIControllerBase {
    @Autowired private MetaAuthService authService;

    @Autowired private PermissionsService permissionsService;

    @Autowired private TransactionService transactionService;

    @Autowired private LicenseStatusService licenseStatusService;

    @Autowired private LicenseEnforcementService licenseEnforcementService;

    @Autowired private RegistrationService registrationService;

    /**
     * Response shape of the status endpoint: the base status from LicenseStatusService plus the
     * limits and features status from LicenseEnforcementService, serialized together as one JSON
     * object.
     */
    static class LicensingFullStatus {
        LicenseStatusService.LicensingStatus base;
        LimitsStatusComputer.LicenseLimitsStatus limits;
        AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus features;
    }

    @AuditedCall(value = {"msgType", "admin-licensing-status-get"})
    @RequestMapping(value = "/publicapi/admin/licensing/status", method = RequestMethod.GET)
    public void getLicensingStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        LicensingFullStatus ret = new LicensingFullStatus();

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // Throws for non-admins before any license data is read.
            permissionsService.checkAdmin(authCtx);

            ret.base = licenseStatusService.getLicensingStatus();
            // properties are removed from the base status so they are not part of the JSON
            // returned to the caller.
            ret.base.properties = null;
            ret.limits = licenseEnforcementService.getLimitsStatus();
            ret.features = licenseEnforcementService.getFeaturesStatus();
        }

        writeJSON(resp, ret);
    }

    @AuditedCall(value = {"msgType", "admin-licensing-set-license"})
    @RequestMapping(value = "/publicapi/admin/licensing/license", method = RequestMethod.POST)
    public void setLicense(HttpServletRequest req, HttpServletResponse resp, @RequestBody String license) throws Exception {
        // Logged at debug level before authentication, so the message appears even for calls that
        // are later rejected.
        logger.debugV("Setting DSS licence");
        try (RWTransaction rw = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            // RegistrationService.parseLicense first turns the raw request body into a string that
            // JSON.parse then maps onto License.
            License lic = JSON.parse(RegistrationService.parseLicense(license), License.class);
            registrationService.setOfflineLicense(lic);
            // The commit happens only after setOfflineLicense returns; an exception above leaves
            // the transaction uncommitted.
            rw.commit("Installed license");
        }
    }

    @AuditedCall(value = {"msgType", "admin-licensing-status-get"})
    @RequestMapping(value = "/publicapi/admin/licensing/status-from-users", method = RequestMethod.POST)
    public @ResponseBody MultiInstancesLicenseStatusComputer.GlobalLicensingStatus getLicenseStatusFromUsersLists(HttpServletRequest req, HttpServletResponse resp, @RequestBody String query) throws Exception {
        // The transaction is held only for the admin check; parsing and computing run after it
        // closes and use only the posted query.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        logger.info("Computing license status for multiple instances");

        MultiInstancesLicenseStatusComputer.LicenseUsageComputeQuery queryObj = JSON.parse(query, MultiInstancesLicenseStatusComputer.LicenseUsageComputeQuery.class);
        // A new computer is built for each request, and Spring serializes its
        // GlobalLicensingStatus as the response body because of @ResponseBody.
        return new MultiInstancesLicenseStatusComputer().compute(queryObj);
    }
}
