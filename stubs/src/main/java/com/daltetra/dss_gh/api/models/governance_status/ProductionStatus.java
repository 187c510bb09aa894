// Stand-in for the node's sync API model: production state of a governed item, from its production step.
package com.daltetra.dss_gh.api.models.governance_status;

public enum ProductionStatus {
    NOT_APPLICABLE,
    NOT_IN_PRODUCTION,
    IN_PRODUCTION,
    RETIRED
}
