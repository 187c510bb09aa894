/*
 * Installs a license on this node and performs first-time registration. Pasted text is accepted as
 * plain JSON or Base64-encoded JSON. `postInitialRegisterLicensed` and `setOfflineLicense` both
 * verify the license and its allowed nodes, write `config/license.json` and an optional
 * `instance-id.txt`, then invalidate the cached instance id so later reads see the new one. First
 * registration is allowed only in disconnected on-premise mode with no non-community license
 * present, and it may also recreate the initial admin user. Community registration is always
 * refused.
 */
package com.daltetra.gh.server.services.licensing;

import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.license.License;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.license.LicenseUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.server.services.GeneralSettingsService;
import com.daltetra.gh.server.services.UsersService;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service to register a license
 */
@Service
public class RegistrationService {

	@Autowired private UsersDAO usersDAO;
	@Autowired private UsersService usersService;
	@Autowired private LicenseStatusService licenseStatusService;

	public static String parseLicense(String license) {
		// A null argument fails here, before the try, so it is not turned into "Invalid license".
		// Text containing "{" after trimming is returned as is, e.g. "  {...}  " becomes "{...}".
		license = license.trim();
		if (license.contains("{")) {
			// seems to be a plain json
			return license;
		}
		try {
			// try Base64
			String l2 = new String(Base64.decodeBase64(license), "utf8");
			if (l2.contains("{")) {
				return l2;
			}
			// Thrown only to route decoded text without a "{" into the same catch, so every
			// failure yields the same `ApplicativeException`.
			throw new IOException("");
		} catch (Exception e) {
			throw new ApplicativeException("Invalid license", "This does not look like a valid Daltetra Govern license");
		}
	}

	@UIModel
	static class RegistrationStatus {
		boolean community;
		boolean displayPassword;
		String initialLogin;
		String initialPassword;
		String initialPasswordHint;
	}

	private void fillLoginDetails(RegistrationStatus status) {
		status.initialLogin = "admin";
		status.initialPassword = ApplicationConfigurator.getParams().getParam("dku.registration.initialPassword", "admin");
		// The password is shown by default only when it is still the default "admin". A configured
		// password stays hidden unless `dku.registration.displayPassword` is set explicitly.
		status.displayPassword = ApplicationConfigurator.getParams().getBoolParam("dku.registration.displayPassword", status.initialPassword.equals("admin"));
		status.initialPasswordHint = ApplicationConfigurator.getParams().getParam("dku.registration.initialPasswordHint", null);
	}

	public RegistrationStatus initialRegisterCommunity(String userFirstname, String userLastname, String userEmail, String instanceId, License license) throws Exception {
		// Rejects every call, whatever the arguments.
		throw new IllegalArgumentException("The community license is not allowed on this node");
	}

	public RegistrationStatus postInitialRegisterLicensed(License license) throws Exception {
		if (ApplicationConfigurator.getLicensingMode() != DKUApp.LicensingMode.ON_PREMISE_DISCONNECTED) {
			throw new IllegalArgumentException("DSS cannot be registered");
		}
		LicenseStatusService.LicensingStatus ls = licenseStatusService.getLicensingStatus();
		// Registration proceeds when there is no license or only a community one.
		if (ls.hasLicense && !ls.community) {
			throw new IllegalArgumentException("Daltetra Govern is already registered");
		}

		// Verification runs before anything is written, so a rejected license leaves the existing
		// files untouched.
		LicenseUtils.verify(license);

		if (!LicenseUtils.verifyNode(license.content.allowedNodes)) {
			throw new IllegalArgumentException("The community license is not allowed on your host");
		}

		JSON.prettyToFile(license, ApplicationConfigurator.getFile("config/license.json"));
		ApplicationConfigurator.invalidateCachedLicenseInstanceId();
		// The instance id file is written only when the license carries one; otherwise the
		// previous file stays.
		if (license.content.instanceId != null) {
			DKUFileUtils.writeFileUTF8(ApplicationConfigurator.getFile("instance-id.txt"), license.content.instanceId);
		}
		RegistrationStatus rs = new RegistrationStatus();

		fillLoginDetails(rs);

		if (license.content.licensee != null && license.content.licensee.firstName != null) {
			// The initial admin user is recreated only when the license names a licensee with a
			// first name. Deleting first means `addUser` starts from a fresh record with the
			// configured password.
			usersDAO.deleteUser(rs.initialLogin);
			UsersDAO.User u = usersDAO.addUser(rs.initialLogin, rs.initialPassword);
			u.groups.add(usersDAO.getDefaultAdminGroup(true).name);
			u.displayName = license.content.licensee.firstName + " " + license.content.licensee.lastName;
			u.email = license.content.licensee.email;
			UsersService.UserSaveContext usc = UsersService.UserSaveContext.buildInstanceInit();
			usersService.saveUser(u, true, usc, null);
		}

		// Set only after the license and user are in place.
		GeneralSettingsService.setJustAfterRegister(true);
		
		if (!rs.displayPassword) {
			// Cleared after the user was saved, so the password is still applied but not sent back
			// to the UI.
			rs.initialPassword = null;
		}
		return rs;
	}

	public void setOfflineLicense(License license) throws Exception {
		// Unlike `postInitialRegisterLicensed`, there is no licensing-mode or existing-license
		// check, and the instance id is written before the license file.
		LicenseUtils.verify(license);
		if (!LicenseUtils.verifyNode(license.content.allowedNodes)) {
			throw new IllegalArgumentException("This license is not allowed on your host");
		}
		if (license.content.instanceId != null) {
			DKUFileUtils.writeFileUTF8(ApplicationConfigurator.getFile("instance-id.txt"), license.content.instanceId);
		}

		JSON.prettyToFile(license, ApplicationConfigurator.getFile("config/license.json"));
		ApplicationConfigurator.invalidateCachedLicenseInstanceId();
	}

	private static Logger logger = Logger.getLogger("dss.saas");


}
