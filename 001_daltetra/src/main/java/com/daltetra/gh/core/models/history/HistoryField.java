/*
 * Identifies a field within a blueprint version, together with a list of label strings. Instances
 * are created through build and compared by value, so they work as keys in hash-based collections
 * or in list comparisons.
 */
package com.daltetra.gh.core.models.history;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@UIModel
public class HistoryField {
    public BlueprintVersionId blueprintVersionId;
    public String fieldId;
    public List<String> labels = new ArrayList<>();

    /**
     * The labels list is stored by reference in place of the default empty list, so later changes
     * to the caller's list show through, and a null argument leaves labels null.
     */
    public static HistoryField build(BlueprintVersionId blueprintVersionId, String fieldId, List<String> labels) {
        HistoryField historyField = new HistoryField();
        historyField.blueprintVersionId = blueprintVersionId;
        historyField.fieldId = fieldId;
        historyField.labels = labels;
        return historyField;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass rather than instanceof means a subclass instance never equals a
        // HistoryField.
        if (o == null || getClass() != o.getClass()) return false;
        HistoryField that = (HistoryField) o;
        // Labels are compared with List.equals, so the same labels in a different order make two
        // fields unequal.
        return Objects.equals(blueprintVersionId, that.blueprintVersionId) &&
                Objects.equals(fieldId, that.fieldId) &&
                Objects.equals(labels, that.labels);
    }

    @Override
    public int hashCode() {
        return Objects.hash(blueprintVersionId, fieldId, labels);
    }

    @Override
    public String toString() {
        return "HistoryField{" +
                "blueprintVersionId=" + blueprintVersionId +
                ", fieldId='" + fieldId + '\'' +
                ", labels=" + labels +
                '}';
    }
}
