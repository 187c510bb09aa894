/*
 * Serves admin-only metric data from the shared DSSMetrics registry in two formats: filtered,
 * pretty-printed JSON through Jackson's MetricsModule, and Prometheus text format through
 * DropwizardExports. It also returns instance information to any authenticated caller, passing the
 * caller's admin flag on to the info service. Each handler resolves the caller's auth context
 * inside a short read transaction and closes it before doing its own work outside the transaction.
 */
package com.daltetra.gh.server.api;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.Timer;
import com.codahale.metrics.json.MetricsModule;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.maintainance.InstanceInfoService;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.security.auth.MetaAuthService;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.dropwizard.DropwizardExports;
import io.prometheus.client.exporter.common.TextFormat;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPIMetricsController extends PublicAPIControllerBase {

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private InstanceInfoService instanceInfoService;

    /**
     * Handed to MetricsModule so the JSON serializer includes only the metrics that pass all three
     * tests in matches.
     */
    private static class MetricNameFilter implements MetricFilter {

        private final String name;
        private final String prefix;
        private final Class<? extends Metric> metricType;

        private MetricNameFilter(String name, String prefix, String metricType) {
            this.name = name;
            this.prefix = prefix;

            // The type string is case-insensitive, so "timers" gives Timer.class. An empty or
            // unknown value falls back to Metric.class, which every metric is an instance of, so
            // no type filtering happens.
            switch (metricType.toUpperCase()) {
                case "GAUGES":
                    this.metricType = Gauge.class;
                    break;
                case "COUNTERS":
                    this.metricType = Counter.class;
                    break;
                case "HISTOGRAMS":
                    this.metricType = Histogram.class;
                    break;
                case "METERS":
                    this.metricType = Meter.class;
                    break;
                case "TIMERS":
                    this.metricType = Timer.class;
                    break;
                default:
                    this.metricType = Metric.class;
                    break;
            }
        }

        @Override
        public boolean matches(String name, Metric metric) {
            // Empty name or prefix turns that test off. The name must match exactly, while the
            // prefix only has to start the name. For example, name "", prefix "jvm." and type
            // "gauges" keep only gauges whose names begin with "jvm.".
            return metricType.isInstance(metric) &&
                    (this.name.isEmpty() || name.equals(this.name)) &&
                    (prefix.isEmpty() || name.startsWith(prefix));
        }
    }

    @AuditedCall({"msgType", "internal-metrics-list"})
    @RequestMapping(value = "/publicapi/internal-metrics", method = RequestMethod.GET)
    public void showMetrics(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam(defaultValue = "") String name,
                            @RequestParam(defaultValue = "") String prefix,
                            @RequestParam(defaultValue = "") String type) throws Exception {
        // The auth lookup and admin check run inside a read transaction that is closed again
        // before the registry is serialized.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        // In MetricsModule's arguments, rates are reported per second and durations in
        // milliseconds, and false leaves out the raw sample values.
        ObjectMapper om = new ObjectMapper()
                .registerModule(new MetricsModule(TimeUnit.SECONDS, TimeUnit.MILLISECONDS, false,
                        new MetricNameFilter(name, prefix, type)));
        // The JSON is written straight to the response stream, not returned through Spring's
        // message converters.
        om.writerWithDefaultPrettyPrinter().writeValue(resp.getOutputStream(), DSSMetrics.registry());
    }

    @AuditedCall({"msgType", "instance-info-get"})
    @RequestMapping(value = "/publicapi/instance-info")
    @ResponseBody
    public InstanceInfoService.InstanceInfo getInstanceInfo(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        boolean isAdmin = false;

        // There is no admin check here. Any caller the auth service accepts gets a result, and the
        // admin flag is only handed to the info service.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            isAdmin = authCtx.isAdmin();
        }

        return instanceInfoService.get(isAdmin);
    }

    @AuditedCall({"msgType", "metrics-prometheus-get"})
    @RequestMapping(value = "/publicapi/metrics-prometheus")
    public void getMetricsForPrometheus(HttpServletRequest req, HttpServletResponse resp,
                                        @RequestParam(defaultValue = "") String name
    ) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        // A new CollectorRegistry is built per request around the Dropwizard registry, so nothing
        // is registered in Prometheus's default registry and repeated calls never register the
        // same collector twice.
        CollectorRegistry collector = new CollectorRegistry();
        collector.register(new DropwizardExports(DSSMetrics.registry()));

        // The name parameter is a regular expression, and an invalid one makes compile throw
        // PatternSyntaxException. An empty name compiles, but the empty check below then keeps
        // every family.
        Pattern pattern = Pattern.compile(name);

        Enumeration<Collector.MetricFamilySamples> samples = collector.metricFamilySamples();
        List<Collector.MetricFamilySamples> filteredSamples = new ArrayList<>();
        while (samples.hasMoreElements()) {
            Collector.MetricFamilySamples sample = samples.nextElement();
            // A family is kept when any of its sample names contains a match, because
            // matchesPattern uses find rather than a full match. For example, name "heap" keeps a
            // family with a sample named "jvm_memory_heap_used".
            if (name.isEmpty() || matchesPattern(sample, pattern)) {
                filteredSamples.add(sample);
            }
        }

        resp.setStatus(HttpServletResponse.SC_OK);
        // Sets the content type for version 0.0.4 of the Prometheus text exposition format, which
        // write004 produces.
        resp.setContentType(TextFormat.CONTENT_TYPE_004);

        // Closing the writer also closes the response output stream.
        try (Writer writer = new OutputStreamWriter(resp.getOutputStream())) {
            TextFormat.write004(writer, Collections.enumeration(filteredSamples));
            writer.flush();
        }
    }

    /**
     * Returns true at the first sample whose name contains a match. A family with no samples never
     * matches.
     */
    private boolean matchesPattern(Collector.MetricFamilySamples sample, Pattern pattern) {
        for (Collector.MetricFamilySamples.Sample s : sample.samples) {
            Matcher matcher = pattern.matcher(s.name);

            if (matcher.find()) {
                return true;
            }
        }

        return false;
    }
}
