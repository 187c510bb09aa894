// Stand-in for the platform's licensed-features computation: every feature is off unless a verified, unexpired licence turns it on.
package com.daltetra.dip.server.services.licensing;

import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.server.services.UsageDataReporting;

import java.util.Map;

public abstract class AbstractLicenseFeaturesStatusBuilder {
    /** Raised when a feature the licence does not grant is used. */
    public static class LicenseFeatureException extends Exception {
        private static final long serialVersionUID = 1L;

        public LicenseFeatureException(String message) {
            super(message);
        }
    }

    public static class LicenseFeaturesStatus {
        public boolean governAllowed;
        public boolean governBlueprintDesignerAllowed;
        public boolean ldapAllowed;
        public boolean userSecurityAllowed;
        public boolean allDatasetsAllowed;
        public boolean lockedTracking;
        public boolean forbiddenTracking;
        public boolean mandatoryMinimalTracking;
        public UsageDataReporting.UsageDataReportingPrivacyMode udrPrivacyMode;
    }

    /** Hook called when the licence grants all dataset types. */
    protected abstract void allowAllDatasets(LicenseFeaturesStatus ret);

    /** Features from licence properties "feature.NAME" = true; none without a valid licence. */
    public LicenseFeaturesStatus buildFeaturesStatus(LicenseStatusService.LicensingStatus ls) {
        LicenseFeaturesStatus ret = new LicenseFeaturesStatus();
        if (ls == null || !ls.hasLicense || !ls.valid || ls.expired || ls.licenseContent == null
                || ls.licenseContent.properties == null) {
            return ret;
        }
        Map<String, String> p = ls.licenseContent.properties;
        ret.governAllowed = Boolean.parseBoolean(p.get("feature.govern"));
        ret.governBlueprintDesignerAllowed = Boolean.parseBoolean(p.get("feature.governBlueprintDesigner"));
        ret.ldapAllowed = Boolean.parseBoolean(p.get("feature.ldap"));
        ret.userSecurityAllowed = Boolean.parseBoolean(p.get("feature.userSecurity"));
        ret.lockedTracking = Boolean.parseBoolean(p.get("feature.lockedTracking"));
        ret.forbiddenTracking = Boolean.parseBoolean(p.get("feature.forbiddenTracking"));
        ret.mandatoryMinimalTracking = Boolean.parseBoolean(p.get("feature.mandatoryMinimalTracking"));
        if (Boolean.parseBoolean(p.get("feature.allDatasets"))) {
            ret.allDatasetsAllowed = true;
            allowAllDatasets(ret);
        }
        return ret;
    }
}
