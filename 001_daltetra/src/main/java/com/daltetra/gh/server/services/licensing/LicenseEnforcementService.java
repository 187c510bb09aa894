/*
 * Answers licensing questions for the server: how many users each licensed profile allows, which
 * features (LDAP, Govern, the blueprint designer) the license enables, and whether a caller's user
 * profile permits an action. No licence data is cached here; every public query re-reads
 * `statusService.getLicensingStatus()` and rebuilds its result from scratch. The profile table is
 * built in a fixed order: profiles parsed from the license, then the optional none profile, then
 * sublicense restriction (in `getLimitsStatus` only), then per-profile usage counting. Check
 * methods signal refusal by throwing `LicenseLimitException` for license limits or
 * `DKUSecurityException` for profile rights.
 */
package com.daltetra.gh.server.services.licensing;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.DSSMetrics.TimeCtx;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.license.LicenseStatusService.LicensingStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus;
import com.daltetra.dip.server.services.licensing.DkuLicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LicenseLimitsParser;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitException;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitsStatus;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicensedProfile;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.UsedProfileLimit;
import com.daltetra.dip.server.services.licensing.SublicenseEnforcer;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.dao.UsersDAO.User;
import com.daltetra.gh.security.GHAuthCtx;
import com.daltetra.gh.server.services.UserCodes;
import com.daltetra.gh.server.services.UsersService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LicenseEnforcementService implements DkuLicenseEnforcementService {

	@Autowired private LicenseStatusService statusService;
	@Autowired private UsersService usersService;

	/**
	 * If any of the current users is over quota, throw exception
	 */
	public void checkUsersOverQuota(String explanation) throws LicenseLimitException {
		// Rebuilds the whole limits status, including listing users, on each call. The first
		// profile with `overQuota > 0` in the map's iteration order is the one named in the
		// message. An empty map passes.
		LicenseLimitsStatus lls = getLimitsStatus();
		for (UsedProfileLimit upl : lls.profileLimits.values()) {
			if (upl.overQuota > 0) {
				throw new LicenseLimitException("Cannot " + explanation + ": you have exceeded your quota of users with profile " + upl.profile);
			}
		}
	}


	/**
	 * Tells whether a change in permission is valid.
	 */
	public void checkPermissionChangeIsValid() throws LicenseLimitException {
		// The explanation becomes part of the message, e.g. "Cannot change permissions: you have
		// exceeded your quota of users with profile X".
		checkUsersOverQuota("change permissions");
	}

	@Override
	public boolean isLdapAllowed() {
		// Feature flags are rebuilt from the current licensing status on every call, so a newly
		// installed license is seen without restart.
		return getFeaturesStatus().ldapAllowed;
	}

	public void checkLdapAllowed() throws LicenseLimitException {
		if (!isLdapAllowed()) {
			throw new LicenseLimitException("Your license does not allow you to enable LDAP authentication");
		}
	}

	/**
	 * @return null if user non recognized and license has no fallback profile
	 */
	public LicensedProfile getUserProfileByNameOrFallback(String profile) {
		// Builds only the profile table: no sublicense restriction and no user counting, which
		// makes it lighter than `getLimitsStatus`. Without a license, or with no properties in it,
		// the table holds at most the none profile.
		LicenseLimitsStatus lls = new LicenseLimitsStatus();
		LicensingStatus ls = statusService.getLicensingStatus();
		if (ls.hasLicense && ls.licenseContent.properties != null) {
			LicenseLimitsParser.parseLicensedProfiles(ls, lls);
		}
		// `dku.licensing.addNoneProfile` defaults to true when unset.
		boolean addNoneProfile = DKUApp.getParams().getBoolParam("dku.licensing.addNoneProfile", true);
		if (addNoneProfile) {
			LicenseLimitsParser.addNoneProfile(lls);
		}
		LicensedProfile lp = lls.licensedProfiles.get(profile);
		if (lp == null) {
			// An unknown name resolves to the license's fallback profile. The result is null when
			// the fallback name is not a key either.
			return lls.licensedProfiles.get(lls.fallbackProfile);
		}
		return lp;
	}

	/**
	 * @throws DKUSecurityException if the profile is not recognized
	 */
	public LicensedProfile getUserProfileByNameMand(String profile) throws DKUSecurityException {
		// Same profile table as `getUserProfileByNameOrFallback`, but an unknown name is an error
		// instead of using the fallback.
		LicenseLimitsStatus lls = new LicenseLimitsStatus();
		LicensingStatus ls = statusService.getLicensingStatus();
		if (ls.hasLicense && ls.licenseContent.properties != null) {
			LicenseLimitsParser.parseLicensedProfiles(ls, lls);
		}
		boolean addNoneProfile = DKUApp.getParams().getBoolParam("dku.licensing.addNoneProfile", true);
		if (addNoneProfile) {
			LicenseLimitsParser.addNoneProfile(lls);
		}
		LicensedProfile lp = lls.licensedProfiles.get(profile);
		if (lp == null) {
			throw new DKUSecurityException("Unrecognized user profile");
		}
		return lp;
	}

	public static DKUSecurityException forbiddenByUserProfile(AuthCtx authCtx, String action) {
		// Delegates with `mustBeAdmin` false, so the exception carries
		// `ERR_USER_ACTION_FORBIDDEN_BY_PROFILE`.
		return forbiddenByUserProfile(authCtx, action, false);
	}

	public static DKUSecurityException forbiddenByUserProfile(AuthCtx authCtx, String action, boolean mustBeAdmin) {
		// The exception is returned, not thrown; callers throw it. For profile X and action "use
		// Govern", the message reads "Your user profile (X) does not allow you to use Govern.".
		UserCodes userCode = mustBeAdmin ? UserCodes.ERR_USER_ACTION_FORBIDDEN_MUST_BE_ADMIN : UserCodes.ERR_USER_ACTION_FORBIDDEN_BY_PROFILE;
		return new UnauthorizedException(
				"Your user profile (" + authCtx.getUserProfile() + ") does not allow you to " + action + ".", "user-profile-action-denied")
						.withCode(userCode);
	}

	public void checkAdminAllowed(AuthCtx authCtx) throws DKUSecurityException {
		// The cast requires a `GHAuthCtx`. A configurable API key short-circuits the check, so no
		// profile lookup happens for it.
		if (!((GHAuthCtx) authCtx).isConfigurableAPIKey()
				&& !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayAdmin) {
			throw forbiddenByUserProfile(authCtx, "administrate DSS", true);
		}
	}

	public LicenseLimitsStatus getLimitsStatus() {
		// Called only for its side effect; the returned settings are discarded.
		ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
		try (TimeCtx c = DSSMetrics.timeCtx("dku.services.licensing.getLimitsStatus")) {

			LicenseLimitsStatus ret = new LicenseLimitsStatus();

			LicensingStatus ls = statusService.getLicensingStatus();

			// profiles
			if (ls.hasLicense && ls.licenseContent.properties != null) {
				LicenseLimitsParser.parseLicensedProfiles(ls, ret);
			}
			boolean addNoneProfile = DKUApp.getParams().getBoolParam("dku.licensing.addNoneProfile", true);
			if (addNoneProfile) {
				LicenseLimitsParser.addNoneProfile(ret);
			}
			if (logger.isTraceEnabled()) {
				logger.trace("After parsing of profiles: "+JSON.json(ret));
			}

			// sublicense
			new SublicenseEnforcer(ls.sublicense).restrict(ret);
			if (logger.isTraceEnabled()) {
				logger.trace("After sublicense: "+JSON.json(ret));
			}

			// profile limits
			try {
				List<String> userProfiles = new ArrayList<>();
				List<String> trialProfiles = new ArrayList<>();
				// Only enabled users are counted. Each user adds its profile name once, duplicates
				// included, so the list length equals the number of enabled users.
				for (User u : usersService.listUsersInternalUnsafeEnabledOnly()) {
					userProfiles.add(u.userProfile);
				}
				// The trial-profile list is passed empty.
				ret.profileLimits = new LimitsStatusComputer().getLimitsStatus(ret.licensedProfiles.values(), ret.fallbackProfile, userProfiles, trialProfiles);
			} catch (Exception e) {
				logger.error("Failed to get licensing limits", e);
			}

			if (logger.isTraceEnabled()) {
				logger.trace("License enforcement status " + JSON.pretty(ret));
			}
			return ret;
		}
	}

	public LicenseFeaturesStatus getFeaturesStatus() {
		try (TimeCtx c = DSSMetrics.timeCtx("dku.services.licensing.getFeaturesStatus")) {
			LicensingStatus ls = statusService.getLicensingStatus();
			return LicenseFeaturesStatusBuilder.getFeaturesStatus(ls);
		}
	}
	private static final DKULogger logger = DKULogger.getLogger("dku.licenseing.enforcement");


	@Override
	public boolean isGovernAllowed() {
		// Same per-call rebuild of feature flags as `isLdapAllowed`.
		return getFeaturesStatus().governAllowed;
	}
	

	public void checkGovernAllowed() throws LicenseLimitException {
		if (!isGovernAllowed()) {
			throw new LicenseLimitException("Your license does not allow you to use Govern");
		}
	}

	@Override
	public boolean isGovernBlueprintDesignerAllowed() {
		return getFeaturesStatus().governBlueprintDesignerAllowed;
	}
	
	public void checkGovernBlueprintDesignerAllowed() throws LicenseLimitException {
		if (!isGovernBlueprintDesignerAllowed()) {
			throw new LicenseLimitException("Your license does not allow you to use the Govern Blueprint Designer");
		}
	}
	
	public void checkReadGovernAllowed(AuthCtx authCtx) throws DKUSecurityException {
		// Same shape as `checkAdminAllowed`: configurable API keys bypass the check, and everyone
		// else needs `mayReadGovern` on their resolved profile.
		if (!((GHAuthCtx) authCtx).isConfigurableAPIKey()
				&& !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayReadGovern) {
			throw forbiddenByUserProfile(authCtx, "use Govern");
		}
	}

	public void checkWriteGovernAllowed(AuthCtx authCtx) throws DKUSecurityException {
		// Writing requires `mayWriteGovern`, which is separate from the read right.
		if (!((GHAuthCtx) authCtx).isConfigurableAPIKey()
				&& !getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayWriteGovern) {
			throw forbiddenByUserProfile(authCtx, "edit Govern items");
		}	
	}



}
