// Stand-in for the platform's audit target: receives each emitted audit event.
package com.daltetra.dip.security.audit.targets;

import com.google.gson.JsonObject;

public interface AuditTarget {
    void send(String topic, JsonObject event);

    default void close() {
    }
}
