package com.daltetra.gh.core.models.roles.assignments.criteria;

import com.daltetra.gh.core.visitors.IRoleAssignmentsCriterionVisitor;

/**
 * Matches when the artifact already exists (it is being updated, not created).
 */
public class ArtifactExistingCriterion extends Criterion {

    public static final String TYPE = "artifact-existing";

    public ArtifactExistingCriterion() {
    }

    @Override
    public void accept(IRoleAssignmentsCriterionVisitor roleAssignmentsCriterionVisitor, String roleId) {
        roleAssignmentsCriterionVisitor.visit(roleId, this);
    }
}
