/*
 * The match kinds a text search field condition can use.
 */
package com.daltetra.gh.core.models.search.field_condition_types;

public enum  TextConditionType {
    EQUALS,
    CONTAINS,
    START_WITH,
    END_WITH
}
