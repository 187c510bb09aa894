// Stand-in for the platform's licence verification: this build has no licence verification key, so every licence is refused.
package com.daltetra.dip.license;

import com.daltetra.dip.DKUApp;

import java.security.GeneralSecurityException;
import java.util.List;

public class LicenseUtils {
    private LicenseUtils() {
    }

    /** Always throws: no licence can be verified without the issuer's key, and none exists here. */
    public static void verify(License license) throws GeneralSecurityException {
        if (license == null || license.content == null) {
            throw new GeneralSecurityException("Invalid license: no content");
        }
        throw new GeneralSecurityException("License cannot be verified: no license verification key is available in this build");
    }

    /** Whether this node is in the licence's allowed nodes (an empty list allows any node). */
    public static boolean verifyNode(List<String> allowedNodes) {
        if (allowedNodes == null || allowedNodes.isEmpty()) return true;
        return allowedNodes.contains(getMainNodeId());
    }

    public static String getMainNodeId() {
        return DKUApp.getNodeId();
    }
}
