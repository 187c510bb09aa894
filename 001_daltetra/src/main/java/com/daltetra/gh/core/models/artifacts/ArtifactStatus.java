package com.daltetra.gh.core.models.artifacts;

import com.daltetra.gh.core.visitors.IArtifactVisitor;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.Objects;

/**
 * Current workflow step of an artifact (null when it has none) and whether it is archived.
 */
@UIModel
public class ArtifactStatus {
    /**
     * A null step id equals only another null step id.
     */
    @UINullable
    public String stepId;
    public boolean archived;

    public void accept(IArtifactVisitor artifactVisitor) {
        artifactVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ArtifactStatus that = (ArtifactStatus) o;
        // Both the step and the archived flag must match. An archived artifact never equals an
        // active one on the same step.
        return archived == that.archived && Objects.equals(stepId, that.stepId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stepId, archived);
    }
}
