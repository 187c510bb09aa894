package com.daltetra.gh.core.models.blueprints.ui.view_components.visibility;

import com.daltetra.j2ts.annotations.UIModel;

/**
 * Condition types for field condition
 */
@UIModel
public enum FieldValueConditionType {
    /**
     * Kinds of test applied to a field value before deciding visibility.
     */
    IS_EMPTY, EQUALS, CONTAINS, START_WITH, END_WITH
}
