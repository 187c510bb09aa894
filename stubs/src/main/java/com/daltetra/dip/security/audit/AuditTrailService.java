// Stand-in for the platform's audit trail: builds audit events, keeps them in the in-memory buffer and sends them to the configured targets.
package com.daltetra.dip.security.audit;

import com.daltetra.dip.security.audit.model.AuditTrailSettings;
import com.daltetra.dip.security.audit.model.AuditTrailTargetSettings;
import com.daltetra.dip.security.audit.targets.AuditTarget;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuditTrailService {
    private static final Logger logger = Logger.getLogger("dku.audit.service");
    public static final String GENERIC_TOPIC = "generic";

    @Autowired(required = false)
    private AuditTrailSettingsProvider settingsProvider;
    @Autowired(required = false)
    private IAuditTrailTargetFactory targetFactory;
    @Autowired(required = false)
    private IAuditTrailBufferService bufferService;

    private List<AuditTarget> targets;
    private final Gson gson = new Gson();

    /** An audit event being built; nothing is sent until emit(). */
    public class EmittableAuditObj {
        private final String topic;
        private final JsonObject obj = new JsonObject();

        EmittableAuditObj(String topic, String msgType) {
            this.topic = topic;
            obj.addProperty("timestamp", Instant.now().toString());
            obj.addProperty("topic", topic);
            obj.addProperty("msgType", msgType);
            Object user = MDC.get("user");
            if (user != null) obj.addProperty("authUser", user.toString());
            Object call = MDC.get("apiCall");
            if (call != null) obj.addProperty("apiCall", call.toString());
        }

        public EmittableAuditObj with(String key, Object value) {
            obj.add(key, toJson(value));
            return this;
        }

        public EmittableAuditObj withAll(Map<String, ?> values) {
            if (values != null) values.forEach(this::with);
            return this;
        }

        public JsonObject getObject() {
            return obj;
        }

        public void emit() {
            AuditTrailService.this.emit(topic, obj);
        }
    }

    private JsonElement toJson(Object value) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof JsonElement) return (JsonElement) value;
        try {
            return gson.toJsonTree(value);
        } catch (RuntimeException e) {
            return gson.toJsonTree(value.toString());
        }
    }

    public EmittableAuditObj generic(String msgType) {
        return new EmittableAuditObj(GENERIC_TOPIC, msgType);
    }

    /** An event of any topic (e.g. the per-call traces). */
    public EmittableAuditObj forTopic(String topic, String msgType) {
        return new EmittableAuditObj(topic, msgType);
    }

    /** A failure event: msgType + "-failure" with the error message. */
    public EmittableAuditObj failure(String msgType, Throwable t) {
        EmittableAuditObj o = new EmittableAuditObj(GENERIC_TOPIC, msgType + "-failure");
        if (t != null) {
            o.with("errorClass", t.getClass().getName());
            o.with("errorMessage", t.getMessage());
        }
        return o;
    }

    /** Rebuilds the targets from the given settings. */
    public synchronized void reconfigure(AuditTrailSettings settings) {
        List<AuditTarget> newTargets = new ArrayList<>();
        if (settings != null && settings.targets != null && targetFactory != null) {
            for (AuditTrailTargetSettings ts : settings.targets) {
                try {
                    newTargets.add(targetFactory.build(ts));
                } catch (Exception e) {
                    logger.error("Failed to build audit target " + ts, e);
                }
            }
        }
        if (targets != null) targets.forEach(AuditTarget::close);
        targets = newTargets;
    }

    private synchronized List<AuditTarget> getTargets() {
        if (targets == null) {
            AuditTrailSettings s = null;
            try {
                s = settingsProvider == null ? null : settingsProvider.get();
            } catch (RuntimeException e) {
                logger.warn("Could not read audit trail settings, events go only to the buffer", e);
                return new ArrayList<>();
            }
            reconfigure(s);
        }
        return targets;
    }

    private void emit(String topic, JsonObject event) {
        if (bufferService != null) bufferService.add(topic, event);
        for (AuditTarget t : getTargets()) {
            try {
                t.send(topic, event);
            } catch (RuntimeException e) {
                logger.error("Failed to send audit event", e);
            }
        }
    }
}
