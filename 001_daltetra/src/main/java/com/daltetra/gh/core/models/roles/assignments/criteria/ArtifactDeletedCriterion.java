package com.daltetra.gh.core.models.roles.assignments.criteria;

import com.daltetra.gh.core.visitors.IRoleAssignmentsCriterionVisitor;

/**
 * Matches when the artifact is being deleted.
 */
public class ArtifactDeletedCriterion extends Criterion {

    public static final String TYPE = "artifact-deleted";

    public ArtifactDeletedCriterion() {
    }

    @Override
    public void accept(IRoleAssignmentsCriterionVisitor roleAssignmentsCriterionVisitor, String roleId) {
        roleAssignmentsCriterionVisitor.visit(roleId, this);
    }
}
