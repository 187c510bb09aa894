package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.roles.assignments.criteria.ArtifactDeletedCriterion;
import com.daltetra.gh.core.models.roles.assignments.criteria.ArtifactExistingCriterion;
import com.daltetra.gh.core.models.roles.assignments.criteria.ArtifactExistingFieldValueCriterion;
import com.daltetra.gh.core.models.roles.assignments.criteria.ArtifactExistingStatusCriterion;
import com.daltetra.gh.core.models.roles.assignments.criteria.BlueprintVersionIdCriterion;

/**
 * Every criterion is visited together with the id of the role it belongs to. Each default does
 * nothing, so an implementer overrides only the criteria it needs.
 */
@SuppressWarnings("unused")
public interface IRoleAssignmentsCriterionVisitor {
    /**
     * @param roleId                      is the role id to which belongs the criterion
     * @param blueprintVersionIdCriterion is instance of BlueprintVersionIdCriterion
     */
    default void visit(String roleId, BlueprintVersionIdCriterion blueprintVersionIdCriterion) {
        // Do nothing by default
    }

    /**
     * @param roleId                      is the role id to which belongs the criterion
     * @param artifactExistingCriterion   is instance of ArtifactExistingCriterion
     */
    default void visit(String roleId, ArtifactExistingCriterion artifactExistingCriterion) {
        // Do nothing by default
    }

    /**
     * @param roleId                            is the role id to which belongs the criterion
     * @param artifactExistingStatusCriterion   is instance of ArtifactExistingStatusCriterion
     */
    default void visit(String roleId, ArtifactExistingStatusCriterion artifactExistingStatusCriterion) {
        // Do nothing by default
    }

    /**
     * @param roleId                                 is the role id to which belongs the criterion
     * @param artifactExistingFieldValueCriterion is instance of ArtifactExistingFieldValueCriterion
     */
    default void visit(String roleId, ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion) {
        // Do nothing by default
    }

    /**
     * @param roleId                   is the role id to which belongs the criterion
     * @param artifactDeletedCriterion is instance of ArtifactDeletedCriterion
     */
    default void visit(String roleId, ArtifactDeletedCriterion artifactDeletedCriterion) {
        // Do nothing by default
    }
}
