// Stand-in for the platform's event-server audit target settings (fields kept; the target itself is not available here).
package com.daltetra.dip.security.audit.model;

public class EventServerTargetSettings extends AuditTrailTargetSettings {
    public static final String TYPE = "EVENT_SERVER";

    public String url;
    /** May be stored encrypted. */
    public String authKey;
    public boolean autoconfigureFromNodesDirectory = false;
}
