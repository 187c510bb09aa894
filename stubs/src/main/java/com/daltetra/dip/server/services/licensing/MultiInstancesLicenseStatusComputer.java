// Stand-in for the platform's licence usage over several instances: counts the users of all instances against one licence (verified with LicenseUtils, so never valid here).
package com.daltetra.dip.server.services.licensing;

import com.daltetra.dip.license.License;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.license.LicenseUtils;
import com.daltetra.dip.utils.Params;

import java.util.ArrayList;
import java.util.List;

public class MultiInstancesLicenseStatusComputer {
    public static class UserEntry {
        public String login;
        public String userProfile;
        public boolean enabled = true;
    }

    public static class InstanceUsers {
        public String instanceId;
        public List<UserEntry> users = new ArrayList<>();
    }

    public static class LicenseUsageComputeQuery {
        public License license;
        public List<InstanceUsers> instances = new ArrayList<>();
    }

    public static class GlobalLicensingStatus {
        public boolean valid;
        public String invalidMessage;
        public LimitsStatusComputer.LicenseLimitsStatus limits;
    }

    public GlobalLicensingStatus compute(LicenseUsageComputeQuery query) {
        GlobalLicensingStatus ret = new GlobalLicensingStatus();
        LicenseStatusService.LicensingStatus ls = new LicenseStatusService.LicensingStatus();
        try {
            LicenseUtils.verify(query == null ? null : query.license);
            ls.valid = true;
            ls.hasLicense = true;
            ls.licenseContent = query.license.content;
            ls.sublicense = query.license.sublicense;
            ls.properties = ls.licenseContent.properties != null ? new Params(ls.licenseContent.properties) : new Params();
        } catch (Exception e) {
            ret.invalidMessage = e.getMessage();
        }
        ret.valid = ls.valid;

        LimitsStatusComputer.LicenseLimitsStatus lls = new LimitsStatusComputer.LicenseLimitsStatus();
        LicenseLimitsParser.parseLicensedProfiles(ls, lls);
        LicenseLimitsParser.addNoneProfile(lls);
        new SublicenseEnforcer(ls.sublicense).restrict(lls);
        List<String> profiles = new ArrayList<>();
        if (query != null && query.instances != null) {
            for (InstanceUsers iu : query.instances) {
                if (iu.users == null) continue;
                for (UserEntry u : iu.users) {
                    if (u.enabled) profiles.add(u.userProfile);
                }
            }
        }
        lls.profileLimits = new LimitsStatusComputer().getLimitsStatus(lls.licensedProfiles.values(), lls.fallbackProfile, profiles, new ArrayList<>());
        ret.limits = lls;
        return ret;
    }
}
