/*
 * Six comparison kinds for numeric search field conditions, including inequality.
 */
package com.daltetra.gh.core.models.search.field_condition_types;

public enum NumberConditionType {
    EQUALS,
    UNEQUALS,
    GREATER_THAN,
    GREATER_OR_EQUAL,
    LESS_THAN,
    LESS_OR_EQUAL
}
