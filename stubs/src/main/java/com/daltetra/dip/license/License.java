// Stand-in for the platform's licence document (content + signature), as stored in config/license.json.
package com.daltetra.dip.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class License {
    public static class Licensee {
        public String firstName;
        public String lastName;
        public String email;
        public String company;
    }

    public static class LicenseContent {
        public String licenseId;
        public String instanceId;
        public String licenseKind;
        public boolean community;
        public Licensee licensee;
        /** Nodes the licence may run on; empty = any. */
        public List<String> allowedNodes = new ArrayList<>();
        /** Epoch millis; 0 = no expiry. */
        public long expiresOn;
        public Map<String, String> properties;
    }

    /** Restrictions applied on top of the licence (e.g. fewer seats per profile). */
    public static class Sublicense {
        public Map<String, Integer> maxUsersByProfile = new HashMap<>();
        public List<String> disabledProfiles = new ArrayList<>();
    }

    public LicenseContent content;
    public Sublicense sublicense;
    /** Signature of the content; checked by LicenseUtils.verify. */
    public String signature;
}
