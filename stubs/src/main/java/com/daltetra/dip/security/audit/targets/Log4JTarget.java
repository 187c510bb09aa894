// Stand-in for the platform's Log4J audit target: one JSON line per event on a log4j logger.
package com.daltetra.dip.security.audit.targets;

import com.daltetra.dip.security.audit.model.Log4JTargetSettings;
import com.google.gson.JsonObject;

import org.apache.log4j.Logger;

public class Log4JTarget implements AuditTarget {
    private final Log4JTargetSettings settings;

    public Log4JTarget(Log4JTargetSettings settings) {
        this.settings = settings;
    }

    @Override
    public void send(String topic, JsonObject event) {
        String base = settings.loggerName == null || settings.loggerName.isEmpty() ? "dku.audit" : settings.loggerName;
        String name = settings.appendTopicToLogger && topic != null ? base + "." + topic : base;
        Logger.getLogger(name).info(event.toString());
    }
}
