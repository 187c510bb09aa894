/*
 * A criterion holding one versionId string. It is visited, compared and built the same way as the
 * other single-field criteria, and accept passes the role ID on to the visitor.
 */
package com.daltetra.gh.core.models.roles.assignments.criteria;

import com.daltetra.gh.core.visitors.IRoleAssignmentsCriterionVisitor;

import java.util.Objects;

public class BlueprintVersionIdCriterion extends Criterion {

    public static final String TYPE = "blueprint-version-id";

    public String versionId;

    @Override
    public void accept(IRoleAssignmentsCriterionVisitor roleAssignmentsCriterionVisitor, String roleId) {
        roleAssignmentsCriterionVisitor.visit(roleId, this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // A null versionId on both sides counts as equal through Objects.equals, provided the
        // superclass state also matches.
        if (!super.equals(o)) return false;
        BlueprintVersionIdCriterion that = (BlueprintVersionIdCriterion) o;
        return Objects.equals(versionId, that.versionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), versionId);
    }

    /**
     * versionId is not checked, so null or empty strings are stored as given.
     */
    public static BlueprintVersionIdCriterion build(String versionId) {
        BlueprintVersionIdCriterion blueprintVersionIdCriterion = new BlueprintVersionIdCriterion();
        blueprintVersionIdCriterion.versionId = versionId;
        return blueprintVersionIdCriterion;
    }
}
