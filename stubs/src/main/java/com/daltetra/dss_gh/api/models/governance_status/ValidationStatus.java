// Stand-in for the node's sync API model: validation state of a governed item, from its review step.
package com.daltetra.dss_gh.api.models.governance_status;

public enum ValidationStatus {
    NOT_APPLICABLE,
    NOT_VALIDATED,
    IN_VALIDATION,
    APPROVED,
    REJECTED,
    ABANDONED
}
