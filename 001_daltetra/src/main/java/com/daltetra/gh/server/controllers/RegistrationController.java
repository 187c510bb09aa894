/*
 * Endpoints that install a license: initial community registration, first licensed registration,
 * an admin replacing the offline license, and renewal of an expired license. The two
 * initial-registration endpoints first call ConfigurationController's pre-registration check, then
 * write as DSS rather than as a UI user. Licenses are JSON parsed into License; every endpoint
 * except the community one also accepts the JSON in Base64 form through parseLicense. The last
 * three send any failure inside their try block to callFailed instead of throwing it.
 */
package com.daltetra.gh.server.controllers;

import com.daltetra.dip.ApplicativeException;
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

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class RegistrationController extends DIPInternalControllerBase {

    @Autowired
    private RegistrationService registerService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private LicenseStatusService licenseService;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    @Autowired
    private TransactionService transactionService;

	/**
	 * Used only for its pre-registration auth check, which runs before any transaction is opened.
	 */
	@Autowired
	private ConfigurationController configurationController;

    @AuditedCall({"msgType", "gh-register-initial"})
    @RequestMapping(value = "/api/registration/initial-register-community")
    public void initialRegister(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam String userFirstName,
                                @RequestParam String userLastName,
                                @RequestParam String userEmail,
                                @RequestParam String instanceId,
                                @RequestParam String license)
            throws Exception {
		configurationController.verifyPreRegistrationAuth(req, resp);
        try (RWTransaction rw = transactionService.beginWriteAsDSS()) {
            // This license goes straight to JSON.parse without parseLicense, so it must be raw
            // JSON, not Base64.
            License lic = JSON.parse(license, License.class);
            writeJSON(resp, registerService.initialRegisterCommunity(userFirstName, userLastName, userEmail, instanceId, lic));
            rw.commit("Installed license");
        }
    }

    /**
     * Trimmed text containing "{" is taken as JSON as is; otherwise it is Base64-decoded as UTF-8
     * and must then contain "{". Any decoding or check failure becomes an "Invalid license"
     * ApplicativeException.
     */
    private String parseLicense(String license) {
        license = license.trim();
        if (license.contains("{")) {
            return license;
        }
        try {
            String decodedLicense = new String(Base64.decodeBase64(license), StandardCharsets.UTF_8);
            if (!decodedLicense.contains("{")) {
                // The empty IOException exists only to reach the catch below and its
                // ApplicativeException.
                throw new IOException("");
            }
            return decodedLicense;
        } catch (Exception e) {
            throw new ApplicativeException("Invalid license", "This does not look like a valid Daltetra Govern license");
        }
    }

    @AuditedCall({"msgType", "gh-register-license"})
    @RequestMapping(value = "/api/registration/post-initial-register-licensed")
    public void postInitialRegisterLicensed(HttpServletRequest req, HttpServletResponse resp, @RequestParam String license)
            throws Exception {
		// This call is outside the try, so its failures propagate instead of going to callFailed.
		configurationController.verifyPreRegistrationAuth(req, resp);
		try(RWTransaction rw = transactionService.beginWriteAsDSS()) {
			License lic = JSON.parse(parseLicense(license), License.class);
			writeJSON(resp, registerService.postInitialRegisterLicensed(lic));
			rw.commit("Installed license");
		} catch (Exception e) {
			callFailed(e, req, resp);
		}
	}

    @AuditedCall({"msgType", "gh-license-update"})
    @RequestMapping(value = "/api/registration/set-offline-license")
    public void setOfflineLicense(HttpServletRequest req, HttpServletResponse resp, @RequestParam String license) {
        try (RWTransaction rw = transactionService.beginWriteForUI(req)) {
            // The admin check runs inside the write transaction, before the license is parsed.
            authService.failIfNotAdmin(req);
            License lic = JSON.parse(parseLicense(license), License.class);
            registerService.setOfflineLicense(lic);
            rw.commit("Installed license");
        } catch (Exception e) {
            callFailed(e, req, resp);
        }
    }

    @AuditedCall({"msgType", "gh-license-renew"})
    @RequestMapping(value = "/api/registration/renew-expired-license")
    public void renewExpiredLicense(HttpServletRequest req, HttpServletResponse resp, @RequestParam String license) {
        try (RWTransaction rw = transactionService.beginWriteAsDSS()) {
            LicenseStatusService.LicensingStatus licensingStatus = licenseService.getLicensingStatus();
            // Renewal is refused only when the status is valid and Govern is allowed; if either is
            // false, the new license is installed.
            if (licensingStatus.valid && licenseEnforcementService.isGovernAllowed()) {
                // This exception is caught below and reported through callFailed like any parse
                // failure.
                throw new SecurityException("Your license is not expired !");
            }
            License lic = JSON.parse(parseLicense(license), License.class);
            // Stores the license through the same service call as the admin offline-license
            // endpoint.
            registerService.setOfflineLicense(lic);
            rw.commit("Installed license");
        } catch (Exception e) {
            callFailed(e, req, resp);
        }
    }
}
