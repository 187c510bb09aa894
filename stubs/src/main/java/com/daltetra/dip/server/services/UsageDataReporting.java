// Stand-in for the platform's usage data reporting settings (modes only; nothing is reported anywhere).
package com.daltetra.dip.server.services;

public class UsageDataReporting {
    /** How much usage data the UI may report: everything, only open events, or nothing */
    public enum UsageDataReportingMode {
        DEFAULT,
        OPEN_ONLY,
        NO
    }

    /** Whether reported usage data may be linked to the user or stays anonymous */
    public enum UsageDataReportingPrivacyMode {
        LINK,
        ANONYMOUS
    }
}
