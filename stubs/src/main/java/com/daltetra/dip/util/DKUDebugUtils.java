// Stand-in for the platform's debug dumps: all thread stacks, and the metrics registry as JSON.
package com.daltetra.dip.util;

import com.codahale.metrics.json.MetricsModule;
import com.daltetra.dip.DSSMetrics;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DKUDebugUtils {
    public static void printAllStacks(Writer w) {
        PrintWriter pw = w instanceof PrintWriter p ? p : new PrintWriter(w);
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            pw.println("Thread " + t.getName() + " (id=" + t.getId() + ", state=" + t.getState() + (t.isDaemon() ? ", daemon" : "") + ")");
            for (StackTraceElement elt : e.getValue()) pw.println("\tat " + elt);
            pw.println();
        }
        pw.flush();
    }

    /** Writes the metrics registry as pretty JSON; runs a GC first if asked. */
    public static void printMetrics(OutputStream out, boolean gc) throws IOException {
        if (gc) System.gc();
        ObjectMapper om = new ObjectMapper().registerModule(new MetricsModule(TimeUnit.SECONDS, TimeUnit.MILLISECONDS, false));
        out.write(om.writerWithDefaultPrettyPrinter().writeValueAsBytes(DSSMetrics.registry()));
        out.flush();
    }
}
