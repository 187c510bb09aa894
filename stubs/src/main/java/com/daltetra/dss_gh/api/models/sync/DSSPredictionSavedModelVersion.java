// Stand-in for the node's sync API model: a prediction model version, with its custom metrics and evaluation datapoints.
package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dss_gh.api.models.metrics.DSSCustomMetric;
import com.daltetra.dss_gh.api.models.metrics.DSSSavedModelVersionEvaluationMetricDatapoints;

import java.util.ArrayList;
import java.util.List;

public class DSSPredictionSavedModelVersion extends DSSSavedModelVersion {
    public static final String TYPE = "prediction";

    public List<DSSCustomMetric> customMetrics = new ArrayList<>();
    public List<DSSSavedModelVersionEvaluationMetricDatapoints> evaluationMetrics = new ArrayList<>();

    @Override
    public void accept(IDSSSavedModelVersionVisitor visitor) {
        visitor.visit(this);
    }
}
