// Stand-in for the platform's Log4J audit target settings (audit events written to a log4j logger).
package com.daltetra.dip.security.audit.model;

public class Log4JTargetSettings extends AuditTrailTargetSettings {
    public static final String TYPE = "LOG4J";

    public String loggerName = "dku.audit";
    /** When set, the event topic is appended to the logger name (e.g. dku.audit.generic). */
    public boolean appendTopicToLogger = false;
}
