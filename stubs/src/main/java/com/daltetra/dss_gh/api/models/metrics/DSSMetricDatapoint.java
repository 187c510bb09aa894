// Stand-in for the node's sync API model: one timestamped metric value.
package com.daltetra.dss_gh.api.models.metrics;

public class DSSMetricDatapoint {
    public long timestamp;
    public Double value;
}
