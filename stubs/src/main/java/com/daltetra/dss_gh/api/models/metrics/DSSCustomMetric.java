// Stand-in for the node's sync API model: a custom metric of a prediction model version with its initial value.
package com.daltetra.dss_gh.api.models.metrics;

public class DSSCustomMetric {
    public String customMetricName;
    public Double value;
    public Double valuestd;
}
