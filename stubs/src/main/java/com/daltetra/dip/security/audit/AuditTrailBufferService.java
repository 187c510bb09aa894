// Stand-in for the platform's in-memory audit buffer: keeps the last events for the admin UI.
package com.daltetra.dip.security.audit;

import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class AuditTrailBufferService implements IAuditTrailBufferService {
    public static final int MAX_EVENTS = 1000;
    /** Topic of the per-API-call trace events. */
    public static final String ALL_CALLS_TOPIC = "apicalls";

    private static class Entry {
        final String topic;
        final JsonObject event;

        Entry(String topic, JsonObject event) {
            this.topic = topic;
            this.event = event;
        }
    }

    private final Deque<Entry> buffer = new ArrayDeque<>();

    @Override
    public synchronized void add(String topic, JsonObject event) {
        buffer.addLast(new Entry(topic, event.deepCopy()));
        while (buffer.size() > MAX_EVENTS) buffer.removeFirst();
    }

    @Override
    public synchronized List<JsonObject> get(boolean includeAllCalls) {
        List<JsonObject> ret = new ArrayList<>();
        for (Entry e : buffer) {
            if (includeAllCalls || !ALL_CALLS_TOPIC.equals(e.topic)) ret.add(e.event.deepCopy());
        }
        return ret;
    }
}
