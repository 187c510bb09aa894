// Stand-in for the platform's kind of license of an instance (names as in the license content's licenseKind).
package com.daltetra.dip.server.services;

public enum InstanceLicenseKind {
    ENTERPRISE,
    TRIAL,
    COMMUNITY,
    NONE,
    UNKNOWN
}
