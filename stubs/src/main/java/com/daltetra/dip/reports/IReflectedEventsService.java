// Stand-in for the platform's reflected events service interface: events stored to be sent with usage reports.
package com.daltetra.dip.reports;

import com.google.gson.JsonObject;

import java.io.IOException;

public interface IReflectedEventsService {
    /** An event to reflect: a message with optional details */
    public static class ReflectedEvent {
        public String type;
        public String message;
        public long time = System.currentTimeMillis();
        public JsonObject details;

        public ReflectedEvent() {
        }

        public ReflectedEvent(String type, String message) {
            this.type = type;
            this.message = message;
        }
    }

    void publish(ReflectedEvent event) throws IOException;
}
