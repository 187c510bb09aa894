package com.daltetra.gh.core.models.roles.assignments.criteria;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.visitors.IRoleAssignmentsCriterionVisitor;
import com.daltetra.j2ts.annotations.UIModel;

/**
 * A condition of a role assignment rule; the JSON "type" selects the subclass.
 */
@UIModel
@PolyJSON({
        @Mapping(value = BlueprintVersionIdCriterion.class, type = BlueprintVersionIdCriterion.TYPE),
        @Mapping(value = ArtifactExistingCriterion.class, type = ArtifactExistingCriterion.TYPE),
        @Mapping(value = ArtifactExistingStatusCriterion.class, type = ArtifactExistingStatusCriterion.TYPE),
        @Mapping(value = ArtifactExistingFieldValueCriterion.class, type = ArtifactExistingFieldValueCriterion.TYPE),
        @Mapping(value = ArtifactDeletedCriterion.class, type = ArtifactDeletedCriterion.TYPE)
})
public abstract class Criterion {

    /**
     * @param roleId the id of the role the criterion belongs to
     */
    public abstract void accept(IRoleAssignmentsCriterionVisitor visitor, String roleId);

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o != null && getClass() == o.getClass();
    }

    @Override
    public int hashCode() {
        return getClass().getName().hashCode();
    }
}
