// Stand-in for the platform's metrics: a shared Dropwizard MetricRegistry, timing scopes, JVM metrics, JMX.
package com.daltetra.dip;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.codahale.metrics.jmx.JmxReporter;
import com.codahale.metrics.jvm.GarbageCollectorMetricSet;
import com.codahale.metrics.jvm.MemoryUsageGaugeSet;
import com.codahale.metrics.jvm.ThreadStatesGaugeSet;

public class DSSMetrics {
    private static final MetricRegistry registry = new MetricRegistry();
    private static JmxReporter jmxReporter;
    private static boolean jvmRegistered;

    public static MetricRegistry registry() {
        return registry;
    }

    /** Times a scope into the timer of that name; use in try-with-resources. */
    public static class TimeCtx implements AutoCloseable {
        private final Timer.Context ctx;

        TimeCtx(Timer.Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public void close() {
            ctx.stop();
        }
    }

    public static TimeCtx timeCtx(String name) {
        return new TimeCtx(registry.timer(name).time());
    }

    public static synchronized void registerJVMMetrics() {
        if (jvmRegistered) return;
        registry.register("jvm.gc", new GarbageCollectorMetricSet());
        registry.register("jvm.memory", new MemoryUsageGaugeSet());
        registry.register("jvm.threads", new ThreadStatesGaugeSet());
        jvmRegistered = true;
    }

    public static synchronized void startJMXReporter() {
        if (jmxReporter != null) return;
        jmxReporter = JmxReporter.forRegistry(registry).inDomain("dku").build();
        jmxReporter.start();
    }
}
