/*
 * Answers license questions for users and features. It maps a name to a licensed user profile,
 * decides whether admin and Govern read or write actions are permitted, reports whether LDAP and
 * Govern features are enabled, and checks whether enabled users exceed profile quotas. Profile
 * lookups rebuild a LicenseLimitsStatus from the current licensing status on every call. They
 * parse the licensed profiles when a license with properties exists, and add a none profile unless
 * the dku.licensing.addNoneProfile parameter is false. getLimitsStatus also applies sublicense
 * restrictions and counts enabled users per profile, and checkUsersOverQuota relies on that
 * result. Feature checks read flags built from the same licensing status, and nothing is cached
 * between calls.
 */
package com.daltetra.gh.server.services.licensing;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.server.services.UserCodes;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.DkuLicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LicenseLimitsParser;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.server.services.licensing.SublicenseEnforcer;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.security.GHAuthCtx;
import com.daltetra.gh.server.services.UsersService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LicenseEnforcementService implements DkuLicenseEnforcementService {
        
	@Autowired private LicenseStatusService statusService;
	@Autowired private UsersService usersService;

	@Override
	public void checkUsersOverQuota(String explanation) throws LimitsStatusComputer.LicenseLimitException {
		LimitsStatusComputer.LicenseLimitsStatus lls = getLimitsStatus();

		for(LimitsStatusComputer.UsedProfileLimit upl: lls.profileLimits.values()){
			if(upl.overQuota > 0){
				throw new LimitsStatusComputer.LicenseLimitException("Cannot "+ explanation + ": you have exceeded your quota of users with profile " + upl.profile);
			}
		}
	}

	@Override
	public void checkPermissionChangeIsValid() throws LimitsStatusComputer.LicenseLimitException {
            checkUsersOverQuota("change permissions");
	}

	@Override
	public boolean isLdapAllowed() {
		return getFeaturesStatus().ldapAllowed;
	}

	@Override
	public void checkLdapAllowed() throws LimitsStatusComputer.LicenseLimitException {
		if (!isLdapAllowed()) {
			throw new LimitsStatusComputer.LicenseLimitException("Your license does not allow you to enable LDAP authentication");
		}
	}

	@Override
	public LimitsStatusComputer.LicensedProfile getUserProfileByNameOrNull(String profile) {
		LimitsStatusComputer.LicenseLimitsStatus lls = new LimitsStatusComputer.LicenseLimitsStatus();
		LicenseStatusService.LicensingStatus ls = statusService.getLicensingStatus();
		if(ls.hasLicense && ls.licenseContent.properties != null)
			LicenseLimitsParser.parseLicensedProfiles(ls, lls);

		// The parameter defaults to true, so the none profile is added unless it is explicitly
		// disabled.
		boolean addNoneProfile = DKUApp.getParams().getBoolParam("dku.licensing.addNoneProfile", true);
		if (addNoneProfile) {
			LicenseLimitsParser.addNoneProfile(lls);
		}

		return (LimitsStatusComputer.LicensedProfile) lls.licensedProfiles.get(profile);
	}

        @Override
	public LimitsStatusComputer.LicensedProfile getUserProfileByNameOrFallback(String profile) {
            LimitsStatusComputer.LicenseLimitsStatus lls = new LimitsStatusComputer.LicenseLimitsStatus();
            LicenseStatusService.LicensingStatus ls = statusService.getLicensingStatus();
            if(ls.hasLicense && ls.licenseContent.properties != null)
                    LicenseLimitsParser.parseLicensedProfiles(ls, lls);

            boolean addNoneProfile = DKUApp.getParams().getBoolParam("dku.licensing.addNoneProfile", true);
            if (addNoneProfile) {
                    LicenseLimitsParser.addNoneProfile(lls);
            }
            LimitsStatusComputer.LicensedProfile lp = (LimitsStatusComputer.LicensedProfile) lls.licensedProfiles.get(profile);
            if (lp == null) {
                return (LimitsStatusComputer.LicensedProfile) lls.licensedProfiles.get(lls.fallbackProfile);
            } else {
                return lp;
            }
	}

	@Override
	public LimitsStatusComputer.LicensedProfile getUserProfileByNameMand(String profile) throws DKUSecurityException {
		LimitsStatusComputer.LicenseLimitsStatus lls = new LimitsStatusComputer.LicenseLimitsStatus();
		LicenseStatusService.LicensingStatus ls = statusService.getLicensingStatus();
		if(ls.hasLicense && ls.licenseContent.properties != null)
			LicenseLimitsParser.parseLicensedProfiles(ls, lls);

		boolean addNoneProfile = DKUApp.getParams().getBoolParam("dku.licensing.addNoneProfile", true);
		if (addNoneProfile) {
			LicenseLimitsParser.addNoneProfile(lls);
		}
		LimitsStatusComputer.LicensedProfile lp = (LimitsStatusComputer.LicensedProfile) lls.licensedProfiles.get(profile);
		if(lp == null)
			throw new DKUSecurityException("Unrecognized user profile");
		return lp;
	}

	/**
	 * This builds the exception but does not throw it; callers throw it themselves. For example,
	 * profile READER with action "use Govern" gives "Your user profile (READER) does not allow you
	 * to use Govern."
	 */
	public static DKUSecurityException forbiddenByUserProfile(AuthCtx authCtx, String action) {
		return forbiddenByUserProfile(authCtx, action, false);
	}

	public static DKUSecurityException forbiddenByUserProfile(AuthCtx authCtx, String action, boolean mustBeAdmin) {
		// mustBeAdmin only changes the error code attached to the exception; the message text is
		// the same either way.
		UserCodes userCode = mustBeAdmin ? UserCodes.ERR_USER_ACTION_FORBIDDEN_MUST_BE_ADMIN : UserCodes.ERR_USER_ACTION_FORBIDDEN_BY_PROFILE;
		return new UnauthorizedException("Your user profile ("+authCtx.getUserProfile()+") does not allow you to " + action + ".","user-profile-action-denied").withCode(userCode);
	}

	@Override
	public void checkAdminAllowed(AuthCtx authCtx) throws DKUSecurityException {
		if(!((GHAuthCtx) authCtx).isConfigurableAPIKey())
			if(!getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayAdmin)
				throw forbiddenByUserProfile(authCtx, "administrate DSS", true /* mustBeAdmin */);
	}

    @Override
	public LimitsStatusComputer.LicenseLimitsStatus getLimitsStatus() {
		ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();

		// The timing context closes when the method returns, so the measurement covers parsing,
		// sublicense restriction and user counting.
		try (DSSMetrics.TimeCtx c = DSSMetrics.timeCtx("dku.services.licensing.getLimitsStatus")) {
			LimitsStatusComputer.LicenseLimitsStatus ret = new LimitsStatusComputer.LicenseLimitsStatus();
			LicenseStatusService.LicensingStatus ls = statusService.getLicensingStatus();

			if (ls.hasLicense && ls.licenseContent.properties != null) {
				LicenseLimitsParser.parseLicensedProfiles(ls, ret);
			}

			boolean addNoneProfile = DKUApp.getParams().getBoolParam("dku.licensing.addNoneProfile", true);
			if (addNoneProfile) {
				LicenseLimitsParser.addNoneProfile(ret);
			}

			logger.trace(() -> "After parsing of profiles: " + JSON.log(ret));

			// The sublicense restriction runs after the none profile is added, so it sees the
			// complete profile set.
			new SublicenseEnforcer(ls.sublicense).restrict(ret);

			logger.trace(() -> "After sublicense: " + JSON.log(ret));

			// If listing users or computing limits fails, the error is logged and ret is still
			// returned, with profileLimits left as the constructor set it.
			try {
				List<String> userProfiles = new ArrayList<String>();
				List<String> trialProfiles = new ArrayList<String>();
	            // Only enabled users are counted, so disabled accounts never push a profile over
	            // its quota.
	            for (UsersDAO.User u : usersService.listUsersInternalUnsafeEnabledOnly()) {
	                  userProfiles.add(u.userProfile);

	                  // No trial users are tracked here, so trialProfiles stays empty.
	            }

				// Profiles are matched against the licensed set, using fallbackProfile as the
				// fallback. trialProfiles is always empty here.
				ret.profileLimits = new LimitsStatusComputer().getLimitsStatus(ret.licensedProfiles.values(), ret.fallbackProfile, userProfiles, trialProfiles);
			} catch (Exception e) {
				logger.error("Failed to get licensing limits", e);
			}

			logger.trace(() -> "License enforcement status " + JSON.prettyLog(ret));
			return ret;
		}
	}

	@Override
	public AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus getFeaturesStatus() {
		try (DSSMetrics.TimeCtx c = DSSMetrics.timeCtx("dku.services.licensing.getFeaturesStatus")) {
			LicenseStatusService.LicensingStatus ls = statusService.getLicensingStatus();
			// The licensing status is re-read on each call, so the feature checks below reflect
			// the current license without any caching.
			return LicenseFeaturesStatusBuilder.getFeaturesStatus(ls);
		}
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.licenseing.enforcement");

	// GH

	@Override
	public boolean isGovernAllowed() {
		return getFeaturesStatus().governAllowed;
	}

	@Override
	public void checkGovernAllowed() throws LimitsStatusComputer.LicenseLimitException {
		if (!isGovernAllowed()) {
			throw new LimitsStatusComputer.LicenseLimitException("Your license does not allow you to use Govern");
		}
	}

	@Override
	public boolean isGovernBlueprintDesignerAllowed() {
		return getFeaturesStatus().governBlueprintDesignerAllowed;
	}

	@Override
	public void checkGovernActionDesignerAllowed() throws LimitsStatusComputer.LicenseLimitException {
		if (!isGovernBlueprintDesignerAllowed()) {
			throw new LimitsStatusComputer.LicenseLimitException("Your license does not allow you to use the Action Designer");
		}
	}

	@Override
	public void checkGovernBlueprintDesignerAllowed() throws LimitsStatusComputer.LicenseLimitException {
		if (!isGovernBlueprintDesignerAllowed()) {
			throw new LimitsStatusComputer.LicenseLimitException("Your license does not allow you to use the Govern Blueprint Designer");
		}
	}

	@Override
	public void checkReadGovernAllowed(AuthCtx authCtx) throws DKUSecurityException {
		if(!((GHAuthCtx) authCtx).isConfigurableAPIKey())
			if(!getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayReadGovern)
				throw forbiddenByUserProfile(authCtx, "use Govern");
	}

	@Override
	public void checkWriteGovernAllowed(AuthCtx authCtx) throws DKUSecurityException {
		if(!((GHAuthCtx) authCtx).isConfigurableAPIKey())
			if(!getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayWriteGovern)
				throw forbiddenByUserProfile(authCtx, "edit Govern items");
	}
}
