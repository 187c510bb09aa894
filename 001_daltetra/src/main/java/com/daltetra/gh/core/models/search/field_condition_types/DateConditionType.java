/*
 * The comparison kinds a date search field condition can use against a value.
 */
package com.daltetra.gh.core.models.search.field_condition_types;

public enum DateConditionType {
    EQUALS,
    BEFORE,
    BEFORE_OR_EQUAL,
    AFTER,
    AFTER_OR_EQUAL
}
