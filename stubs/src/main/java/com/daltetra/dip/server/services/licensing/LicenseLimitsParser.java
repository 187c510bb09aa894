// Stand-in for the platform's parser of licensed user profiles from licence properties, plus the "none" profile that allows nothing.
package com.daltetra.dip.server.services.licensing;

import com.daltetra.dip.license.LicenseStatusService;

import java.util.Map;

public class LicenseLimitsParser {
    public static final String NONE_PROFILE = "NONE";

    private LicenseLimitsParser() {
    }

    /**
     * Reads "profiles" (comma-separated names), then per name "profile.NAME.maxUsers",
     * "profile.NAME.mayReadGovern", "profile.NAME.mayWriteGovern", "profile.NAME.mayAdmin", and
     * "fallbackProfile". Only a verified licence reaches here.
     */
    public static void parseLicensedProfiles(LicenseStatusService.LicensingStatus ls, LimitsStatusComputer.LicenseLimitsStatus lls) {
        if (ls == null || !ls.valid || ls.licenseContent == null || ls.licenseContent.properties == null) return;
        Map<String, String> props = ls.licenseContent.properties;
        String names = props.get("profiles");
        if (names == null) return;
        for (String raw : names.split(",")) {
            String name = raw.trim();
            if (name.isEmpty()) continue;
            LimitsStatusComputer.LicensedProfile lp = new LimitsStatusComputer.LicensedProfile(name);
            String prefix = "profile." + name + ".";
            try {
                lp.maxUsers = Integer.parseInt(props.getOrDefault(prefix + "maxUsers", "-1").trim());
            } catch (NumberFormatException e) {
                lp.maxUsers = 0;
            }
            lp.mayReadGovern = Boolean.parseBoolean(props.get(prefix + "mayReadGovern"));
            lp.mayWriteGovern = Boolean.parseBoolean(props.get(prefix + "mayWriteGovern"));
            lp.mayAdmin = Boolean.parseBoolean(props.get(prefix + "mayAdmin"));
            lls.licensedProfiles.put(name, lp);
        }
        String fb = props.get("fallbackProfile");
        if (fb != null && lls.licensedProfiles.containsKey(fb)) lls.fallbackProfile = fb;
    }

    /** Adds the "NONE" profile, which allows nothing; it becomes the fallback when there is none. */
    public static void addNoneProfile(LimitsStatusComputer.LicenseLimitsStatus lls) {
        lls.licensedProfiles.putIfAbsent(NONE_PROFILE, new LimitsStatusComputer.LicensedProfile(NONE_PROFILE));
        if (lls.fallbackProfile == null) lls.fallbackProfile = NONE_PROFILE;
    }
}
