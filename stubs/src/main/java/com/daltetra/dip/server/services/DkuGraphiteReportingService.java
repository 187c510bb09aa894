// Stand-in for the platform's Graphite reporting: sends the metrics registry to a Graphite server (plaintext protocol) when one is configured.
package com.daltetra.dip.server.services;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.Timer;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The subclass says where to report (loadGraphiteSettings). No server URL means no reporting.
 * restartReporterIfNeeded() must run in a transaction when the settings come from the config.
 */
public abstract class DkuGraphiteReportingService {
    public static class GraphiteSettings {
        /** host:port of the Graphite plaintext listener (port 2003 if absent) */
        public final String serverUrl;
        public final String prefix;
        /** Seconds between two reports */
        public final int delay;

        public GraphiteSettings(String serverUrl, String prefix, int delay) {
            this.serverUrl = serverUrl;
            this.prefix = prefix;
            this.delay = delay;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof GraphiteSettings g && Objects.equals(serverUrl, g.serverUrl)
                    && Objects.equals(prefix, g.prefix) && delay == g.delay;
        }

        @Override
        public int hashCode() {
            return Objects.hash(serverUrl, prefix, delay);
        }
    }

    @Autowired
    private TransactionService transactionService;

    private GraphiteSettings current;
    private ScheduledReporter reporter;

    protected abstract GraphiteSettings loadGraphiteSettings() throws IOException;

    @PostConstruct
    public void start() {
        try (Transaction t = transactionService.beginRead()) {
            restartReporterIfNeeded();
        } catch (Exception e) {
            logger.warn("Could not start Graphite reporting", e);
        }
    }

    @PreDestroy
    public synchronized void stop() {
        if (reporter != null) {
            reporter.stop();
            reporter = null;
        }
        current = null;
    }

    /** Reloads the settings and restarts the reporter if they changed */
    public synchronized void restartReporterIfNeeded() throws IOException {
        GraphiteSettings settings = loadGraphiteSettings();
        if (settings == null || settings.serverUrl == null || settings.serverUrl.isBlank()) {
            if (reporter != null) {
                logger.info("Graphite reporting disabled");
            }
            stop();
            return;
        }
        if (settings.equals(current) && reporter != null) {
            return;
        }
        stop();
        String url = settings.serverUrl.trim().replaceFirst("^[a-z]+://", "");
        int colon = url.lastIndexOf(':');
        String host = colon > 0 ? url.substring(0, colon) : url;
        int port = colon > 0 ? Integer.parseInt(url.substring(colon + 1)) : 2003;
        int delay = settings.delay > 0 ? settings.delay : 60;
        reporter = new PlaintextGraphiteReporter(host, port, settings.prefix);
        reporter.start(delay, TimeUnit.SECONDS);
        current = settings;
        logger.info("Graphite reporting to " + host + ":" + port + " every " + delay + "s");
    }

    /** Writes "prefix.name value timestamp" lines over one TCP connection per report */
    static class PlaintextGraphiteReporter extends ScheduledReporter {
        private final String host;
        private final int port;
        private final String prefix;

        PlaintextGraphiteReporter(String host, int port, String prefix) {
            super(DSSMetrics.registry(), "graphite-reporter", MetricFilter.ALL, TimeUnit.SECONDS, TimeUnit.MILLISECONDS);
            this.host = host;
            this.port = port;
            this.prefix = prefix == null || prefix.isBlank() ? "" : prefix.endsWith(".") ? prefix : prefix + ".";
        }

        @Override
        @SuppressWarnings("rawtypes")
        public void report(SortedMap<String, Gauge> gauges, SortedMap<String, Counter> counters, SortedMap<String, Histogram> histograms,
                SortedMap<String, Meter> meters, SortedMap<String, Timer> timers) {
            long ts = System.currentTimeMillis() / 1000;
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Gauge> e : gauges.entrySet()) {
                Object v = e.getValue().getValue();
                if (v instanceof Number n) line(sb, e.getKey(), n.toString(), ts);
                else if (v instanceof Boolean b) line(sb, e.getKey(), b ? "1" : "0", ts);
            }
            for (Map.Entry<String, Counter> e : counters.entrySet()) {
                line(sb, e.getKey() + ".count", Long.toString(e.getValue().getCount()), ts);
            }
            for (Map.Entry<String, Histogram> e : histograms.entrySet()) {
                line(sb, e.getKey() + ".count", Long.toString(e.getValue().getCount()), ts);
                line(sb, e.getKey() + ".mean", Double.toString(e.getValue().getSnapshot().getMean()), ts);
                line(sb, e.getKey() + ".p95", Double.toString(e.getValue().getSnapshot().get95thPercentile()), ts);
            }
            for (Map.Entry<String, Meter> e : meters.entrySet()) {
                line(sb, e.getKey() + ".count", Long.toString(e.getValue().getCount()), ts);
                line(sb, e.getKey() + ".m1_rate", Double.toString(convertRate(e.getValue().getOneMinuteRate())), ts);
            }
            for (Map.Entry<String, Timer> e : timers.entrySet()) {
                line(sb, e.getKey() + ".count", Long.toString(e.getValue().getCount()), ts);
                line(sb, e.getKey() + ".mean", Double.toString(convertDuration(e.getValue().getSnapshot().getMean())), ts);
                line(sb, e.getKey() + ".p95", Double.toString(convertDuration(e.getValue().getSnapshot().get95thPercentile())), ts);
                line(sb, e.getKey() + ".m1_rate", Double.toString(convertRate(e.getValue().getOneMinuteRate())), ts);
            }
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(host, port), 10000);
                Writer w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                w.write(sb.toString());
                w.flush();
            } catch (IOException e) {
                logger.warn("Could not send metrics to Graphite at " + host + ":" + port + ": " + e);
            }
        }

        private void line(StringBuilder sb, String name, String value, long ts) {
            sb.append(prefix).append(name.replace(' ', '_')).append(' ').append(value).append(' ').append(ts).append('\n');
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.graphite");
}
