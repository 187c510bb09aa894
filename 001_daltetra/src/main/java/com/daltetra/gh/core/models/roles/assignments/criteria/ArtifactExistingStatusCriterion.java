/*
 * A criterion holding a single stepId. accept routes it to the visitor's overload for this type
 * along with the role ID it belongs to, and build creates one from a step ID.
 */
package com.daltetra.gh.core.models.roles.assignments.criteria;

import com.daltetra.gh.core.visitors.IRoleAssignmentsCriterionVisitor;

import java.util.Objects;

public class ArtifactExistingStatusCriterion extends Criterion {

    public static final String TYPE = "artifact-existing-status";

    public String stepId;

    @Override
    public void accept(IRoleAssignmentsCriterionVisitor roleAssignmentsCriterionVisitor, String roleId) {
        roleAssignmentsCriterionVisitor.visit(roleId, this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Inherited equality is checked first, so two instances with the same stepId still differ
        // when their Criterion state differs.
        if (!super.equals(o)) return false;
        ArtifactExistingStatusCriterion that = (ArtifactExistingStatusCriterion) o;
        return Objects.equals(stepId, that.stepId);
    }

    @Override
    public int hashCode() {
        // Including super.hashCode keeps the hash consistent with equals, which also checks the
        // superclass.
        return Objects.hash(super.hashCode(), stepId);
    }

    public static ArtifactExistingStatusCriterion build(String stepId) {
        ArtifactExistingStatusCriterion artifactExistingStatusCriterion = new ArtifactExistingStatusCriterion();
        artifactExistingStatusCriterion.stepId = stepId;
        return artifactExistingStatusCriterion;
    }
}
