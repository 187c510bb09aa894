/*
 * Installs licenses through RegistrationService, each in a write transaction that commits with
 * "Installed license". The two initial-registration endpoints are gated by
 * ConfigurationController.verifyPreRegistrationAuth and write with beginWriteAsDSS.
 * setOfflineLicense requires an admin. renewExpiredLicense proceeds only when the licensing status
 * check allows it. Apart from initialRegister, exceptions raised inside the transaction go to
 * callFailed instead of propagating.
 */
package com.daltetra.gh.server.controllers;

import com.daltetra.dip.license.License;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.security.auth.UIAuthService;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;
import com.daltetra.gh.server.services.licensing.RegistrationService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class RegistrationController extends DIPInternalControllerBase {

    @AuditedCall({"msgType", "dss-register-initial"})
    @RequestMapping("/api/registration/initial-register-community")
    public void initialRegister(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String userFirstName,
            @RequestParam String userLastName,
            @RequestParam String userEmail,
            @RequestParam String instanceId,
            @RequestParam String license) throws Exception {

        // The pre-registration check runs before any transaction is opened, so a failure here
        // writes nothing.
        configurationController.verifyPreRegistrationAuth(req, resp);

        try (RWTransaction rw = transactionService.beginWriteAsDSS()) {
            // Unlike the other endpoints, this one parses the license text directly as JSON,
            // without RegistrationService.parseLicense.
            License lic = JSON.parse(license, License.class);
            // The registration result is written to the response before the commit. Any exception
            // here propagates, because this method has no catch.
            writeJSON(resp, registerService.initialRegisterCommunity(userFirstName, userLastName, userEmail, instanceId, lic));
            rw.commit("Installed license");
        }
    }

    @AuditedCall({"msgType", "dss-register-license"})
    @RequestMapping("/api/registration/post-initial-register-licensed")
    public void postInitialRegisterLicensed(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String license) throws Exception {

        configurationController.verifyPreRegistrationAuth(req, resp);

        try (RWTransaction rw = transactionService.beginWriteAsDSS()) {
            License lic = JSON.parse(RegistrationService.parseLicense(license), License.class);
            writeJSON(resp, registerService.postInitialRegisterLicensed(lic));
            rw.commit("Installed license");
        } catch (Exception e) {
            // Only failures inside the try reach callFailed. The check at the start of the method
            // sits outside the try and propagates.
            callFailed(e, req, resp);
        }
    }

    @AuditedCall({"msgType", "dss-license-update"})
    @RequestMapping("/api/registration/set-offline-license")
    public void setOfflineLicense(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String license) {

        try (RWTransaction rw = transactionService.beginWriteForUI(req)) {
            // The admin check runs inside the write transaction. If it throws, rw closes without
            // commit and callFailed handles the exception.
            authService.failIfNotAdmin(req);
            License lic = JSON.parse(RegistrationService.parseLicense(license), License.class);
            registerService.setOfflineLicense(lic);
            rw.commit("Installed license");
        } catch (Exception e) {
            callFailed(e, req, resp);
        }
    }

    @AuditedCall({"msgType", "dss-license-renew"})
    @RequestMapping("/api/registration/renew-expired-license")
    public void renewExpiredLicense(HttpServletRequest req, HttpServletResponse resp,
                                 @RequestParam String license) {
        // This method does not authenticate a caller; the licensing status check below is its only
        // gate.
        try(RWTransaction rw = transactionService.beginWriteAsDSS()) {
            LicenseStatusService.LicensingStatus ls = licenseService.getLicensingStatus();
            // Renewal is refused only when the status is valid and isGovernAllowed is true. For
            // example, valid=true with govern not allowed still installs the license. The
            // SecurityException is caught below and passed to callFailed.
            if(ls.valid && licenseEnforcementService.isGovernAllowed()) {
                throw new SecurityException("Your license is not expired !");
            }
            License lic = JSON.parse(RegistrationService.parseLicense(license), License.class);
            // Installs through the same service call as setOfflineLicense.
            registerService.setOfflineLicense(lic);
            rw.commit("Installed license");
        } catch (Exception e) {
            callFailed(e, req, resp);
        }
    }

    @Autowired
    private RegistrationService registerService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private LicenseStatusService licenseService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ConfigurationController configurationController;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

}
