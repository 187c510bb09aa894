// Stand-in for the platform's event-server audit target: no event server client here, events are dropped with a warning.
package com.daltetra.dip.security.audit.targets;

import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.security.audit.model.EventServerTargetSettings;
import com.google.gson.JsonObject;

import org.apache.log4j.Logger;

public class EventServerTarget implements AuditTarget {
    private static final Logger logger = Logger.getLogger("dku.audit.eventserver");
    private final EventServerTargetSettings settings;
    private boolean warned;

    public EventServerTarget(EventServerTargetSettings settings, NodesDirectory directory, String nodeType, String instanceName) {
        this.settings = settings;
    }

    @Override
    public synchronized void send(String topic, JsonObject event) {
        if (!warned) {
            logger.warn("Event server audit target is not available in this build; events for " + settings.url + " are not sent");
            warned = true;
        }
    }
}
