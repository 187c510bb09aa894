// Stand-in for the platform's registry of open config transactions, dumped for debugging.
package com.daltetra.dip.transactions;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class DebugTransactionRegistry {
    private static final class Info {
        final String kind;
        final Thread thread;
        final long start = System.currentTimeMillis();
        final String description;

        Info(String kind, Thread thread, String description) {
            this.kind = kind;
            this.thread = thread;
            this.description = description;
        }
    }

    private final Map<Long, Info> open = new ConcurrentSkipListMap<>();

    public void register(long id, String kind, String description) {
        open.put(id, new Info(kind, Thread.currentThread(), description));
    }

    public void unregister(long id) {
        open.remove(id);
    }

    public String getTransactionStateDump() {
        StringBuilder sb = new StringBuilder();
        long now = System.currentTimeMillis();
        for (Map.Entry<Long, Info> e : open.entrySet()) {
            Info i = e.getValue();
            sb.append("[").append(i.kind).append("] id=").append(e.getKey())
                .append(" thread=").append(i.thread.getName()).append("(").append(i.thread.getId()).append(")")
                .append(" age=").append(now - i.start).append("ms");
            if (i.description != null) {
                sb.append(" ").append(i.description);
            }
            sb.append("\n");
            for (StackTraceElement elt : i.thread.getStackTrace()) {
                sb.append("\t").append(elt).append("\n");
            }
        }
        return sb.toString();
    }
}
