/*
 * Two kinds of test a boolean search field condition can apply.
 */
package com.daltetra.gh.core.models.search.field_condition_types;

public enum BooleanConditionType {
    IS_TRUE, IS_FALSE
}
