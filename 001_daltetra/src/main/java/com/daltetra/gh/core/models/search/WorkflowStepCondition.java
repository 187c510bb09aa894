/*
 * Three workflow step states; their declaration order fixes their ordinal values.
 */
package com.daltetra.gh.core.models.search;

public enum WorkflowStepCondition {
    NOT_STARTED,
    ONGOING,
    FINISHED
}
