// Stand-in for the platform's licence limits: licensed user profiles, their quotas and current use.
package com.daltetra.dip.server.services.licensing;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LimitsStatusComputer {
    /** Raised when the licence does not allow an action (feature off, quota exceeded). */
    public static class LicenseLimitException extends Exception {
        private static final long serialVersionUID = 1L;

        public LicenseLimitException(String message) {
            super(message);
        }
    }

    /** A user profile the licence defines, with what it allows. maxUsers < 0 = no limit. */
    public static class LicensedProfile {
        public String profile;
        public int maxUsers = -1;
        public boolean mayReadGovern;
        public boolean mayWriteGovern;
        public boolean mayAdmin;

        public LicensedProfile() {
        }

        public LicensedProfile(String profile) {
            this.profile = profile;
        }
    }

    /** Use of one profile: users counted against it and how many are above the quota. */
    public static class UsedProfileLimit {
        public String profile;
        public int licensed;
        public int used;
        public int trial;
        public int overQuota;
    }

    public static class LicenseLimitsStatus {
        public Map<String, LicensedProfile> licensedProfiles = new LinkedHashMap<>();
        /** Profile used for users whose profile the licence does not define. */
        public String fallbackProfile;
        public Map<String, UsedProfileLimit> profileLimits = new LinkedHashMap<>();
    }

    /**
     * Counts the users per licensed profile (unknown profiles count as the fallback) and computes
     * how many exceed each quota.
     */
    public Map<String, UsedProfileLimit> getLimitsStatus(Collection<LicensedProfile> profiles, String fallbackProfile,
            List<String> userProfiles, List<String> trialProfiles) {
        Map<String, UsedProfileLimit> ret = new LinkedHashMap<>();
        for (LicensedProfile lp : profiles) {
            UsedProfileLimit upl = new UsedProfileLimit();
            upl.profile = lp.profile;
            upl.licensed = lp.maxUsers;
            ret.put(lp.profile, upl);
        }
        count(ret, fallbackProfile, userProfiles, false);
        count(ret, fallbackProfile, trialProfiles, true);
        for (UsedProfileLimit upl : ret.values()) {
            upl.overQuota = upl.licensed < 0 ? 0 : Math.max(0, upl.used - upl.licensed);
        }
        return ret;
    }

    private static void count(Map<String, UsedProfileLimit> ret, String fallback, List<String> profiles, boolean trial) {
        if (profiles == null) return;
        for (String p : profiles) {
            UsedProfileLimit upl = p == null ? null : ret.get(p);
            if (upl == null && fallback != null) upl = ret.get(fallback);
            if (upl == null) continue;
            if (trial) upl.trial++; else upl.used++;
        }
    }
}
