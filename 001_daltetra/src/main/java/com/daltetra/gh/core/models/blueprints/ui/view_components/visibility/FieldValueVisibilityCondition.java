/*
 * Describes a visibility rule that tests the value of one field, named by fieldId, with one of the
 * FieldValueConditionType tests, an optional condition string and two flags. The class does not
 * evaluate anything itself: accept hands both the condition and the view component being judged to
 * a visibility visitor.
 */
package com.daltetra.gh.core.models.blueprints.ui.view_components.visibility;

import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.visitors.IVisibilityConditionVisitor;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.Objects;

/**
 * Based on an artifact data. Condition may be negated and applied on case insensitive condition.
 */
@UIModel
public class FieldValueVisibilityCondition extends VisibilityCondition {

    public static final String TYPE = "field-value";

    public String fieldId;
    public FieldValueConditionType conditionType;

    @UINullable
    public String condition;

    /**
     * Both flags default to false; as primitives they can never hold null, despite the UI-nullable
     * mark.
     */
    @UINullable
    public boolean negateCondition = false;

    @UINullable
    public boolean caseSensitive = false;

    @Override
    public void accept(IVisibilityConditionVisitor visitor, ViewComponent viewComponent) {
        visitor.visit(this, viewComponent);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FieldValueVisibilityCondition that = (FieldValueVisibilityCondition) o;
        // Only the five fields declared here decide equality, since super.equals is not called;
        // hashCode uses the same five fields.
        return negateCondition == that.negateCondition && caseSensitive == that.caseSensitive &&
                Objects.equals(fieldId, that.fieldId) && conditionType == that.conditionType &&
                Objects.equals(condition, that.condition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldId, conditionType, condition, negateCondition, caseSensitive);
    }

}
