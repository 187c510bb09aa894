// Stand-in for the node's sync API model: evaluation metrics pushed for one saved model version.
package com.daltetra.dss_gh.api.models.metrics;

import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;

import java.util.ArrayList;
import java.util.List;

public class DSSSavedModelVersionEvaluationMetrics {
    public DSSSavedModelVersionIdentifier dssSavedModelVersionIdentifier;
    public List<DSSSavedModelVersionEvaluationMetricDatapoints> evaluationMetrics = new ArrayList<>();

    @Override
    public String toString() {
        return "DSSSavedModelVersionEvaluationMetrics{dssSavedModelVersionIdentifier=" + dssSavedModelVersionIdentifier
                + ", metrics=" + (evaluationMetrics == null ? 0 : evaluationMetrics.size()) + "}";
    }
}
