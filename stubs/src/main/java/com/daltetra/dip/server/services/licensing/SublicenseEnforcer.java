// Stand-in for the platform's sublicence restriction: lowers profile quotas and removes disabled profiles.
package com.daltetra.dip.server.services.licensing;

import com.daltetra.dip.license.License;

public class SublicenseEnforcer {
    private final License.Sublicense sublicense;

    public SublicenseEnforcer(License.Sublicense sublicense) {
        this.sublicense = sublicense;
    }

    public void restrict(LimitsStatusComputer.LicenseLimitsStatus lls) {
        if (sublicense == null) return;
        if (sublicense.disabledProfiles != null) {
            for (String p : sublicense.disabledProfiles) {
                LimitsStatusComputer.LicensedProfile lp = lls.licensedProfiles.get(p);
                if (lp != null && !LicenseLimitsParser.NONE_PROFILE.equals(p)) {
                    lp.maxUsers = 0;
                    lp.mayReadGovern = false;
                    lp.mayWriteGovern = false;
                    lp.mayAdmin = false;
                }
            }
        }
        if (sublicense.maxUsersByProfile != null) {
            sublicense.maxUsersByProfile.forEach((p, max) -> {
                LimitsStatusComputer.LicensedProfile lp = lls.licensedProfiles.get(p);
                if (lp != null && max != null && (lp.maxUsers < 0 || max < lp.maxUsers)) lp.maxUsers = Math.max(0, max);
            });
        }
    }
}
