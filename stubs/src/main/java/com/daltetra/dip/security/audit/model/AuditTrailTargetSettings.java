// Stand-in for the platform's audit target settings base (polymorphic on "type").
package com.daltetra.dip.security.audit.model;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

@PolyJSON({
    @Mapping(value = Log4JTargetSettings.class, type = Log4JTargetSettings.TYPE),
    @Mapping(value = EventServerTargetSettings.class, type = EventServerTargetSettings.TYPE)
})
public abstract class AuditTrailTargetSettings {
    /** Topics sent to this target; empty means all. */
    public java.util.List<String> topics = new java.util.ArrayList<>();
}
