// Stand-in for the node's sync API model: the datapoints of one evaluation metric of a model version.
package com.daltetra.dss_gh.api.models.metrics;

import java.util.ArrayList;
import java.util.List;

public class DSSSavedModelVersionEvaluationMetricDatapoints {
    public String metricId;
    public boolean isCustom;
    public List<DSSMetricDatapoint> datapoints = new ArrayList<>();
}
