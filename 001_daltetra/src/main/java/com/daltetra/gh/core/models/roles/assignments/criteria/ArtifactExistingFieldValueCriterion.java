/*
 * A criterion on an existing artifact's field: fieldId picks the field, operator chooses the
 * comparison, and value is the JSON operand, which may be null. accept passes itself to the
 * visitor's overload for this type. equals and hashCode cover the three fields plus the inherited
 * state.
 */
package com.daltetra.gh.core.models.roles.assignments.criteria;

import com.daltetra.gh.core.visitors.IRoleAssignmentsCriterionVisitor;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.gson.JsonElement;

import java.util.Objects;

public class ArtifactExistingFieldValueCriterion extends Criterion {

    public static final String TYPE = "artifact-existing-field-value";
    public String fieldId;
    public Operator operator;
    @UINullable
    public JsonElement value;

    @Override
    public void accept(IRoleAssignmentsCriterionVisitor roleAssignmentsCriterionVisitor, String roleId) {
        roleAssignmentsCriterionVisitor.visit(roleId, this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class test means a subclass instance never equals this one, even when its
        // fields match.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ArtifactExistingFieldValueCriterion that = (ArtifactExistingFieldValueCriterion) o;
        return Objects.equals(fieldId, that.fieldId)
                && operator == that.operator
                && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        // Mixing in super.hashCode keeps the hash consistent with equals, which also consults the
        // superclass.
        return Objects.hash(super.hashCode(), fieldId, operator, value);
    }

    public static ArtifactExistingFieldValueCriterion build(String fieldId, Operator operator, JsonElement value) {
        ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion = new ArtifactExistingFieldValueCriterion();
        artifactExistingFieldValueCriterion.fieldId = fieldId;
        artifactExistingFieldValueCriterion.operator = operator;
        artifactExistingFieldValueCriterion.value = value;
        return artifactExistingFieldValueCriterion;
    }
}
