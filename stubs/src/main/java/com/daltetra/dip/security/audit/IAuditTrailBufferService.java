// Stand-in for the platform's in-memory buffer of recent audit events (shown by get-audit-buffer).
package com.daltetra.dip.security.audit;

import com.google.gson.JsonObject;

import java.util.List;

public interface IAuditTrailBufferService {
    void add(String topic, JsonObject event);

    /** Recent events, oldest first; API call traces only when includeAllCalls. */
    List<JsonObject> get(boolean includeAllCalls);
}
