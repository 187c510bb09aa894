/*
 * Holds one workflow step's status and visibility flag. Each predicate compares the status against
 * a single enum constant, and build is a plain factory. equals and hashCode cover both fields, so
 * two ArtifactWorkflow maps with equal statuses but different visibility are unequal.
 */
package com.daltetra.gh.core.models.artifacts;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

/**
 *
 *
 * <p>
 * CROSS STACK
 */
@UIModel
public class ArtifactWorkflowStep {

    public StepStatus status;
    /**
     * Boxed, so it may be null; equals treats two nulls as equal.
     */
    public Boolean visible;

    public enum StepStatus {
        NOT_STARTED, ONGOING, FINISHED, SKIPPED
    }

    public boolean isFinished() {
        return this.status == StepStatus.FINISHED;
    }

    public boolean isSkipped() {
        return this.status == StepStatus.SKIPPED;
    }

    public boolean isOngoing() {
        return this.status == StepStatus.ONGOING;
    }

    /**
     * With a null status, all four predicates return false.
     */
    public boolean isNotStarted() {
        return this.status == StepStatus.NOT_STARTED;
    }

    /**
     * Performs no validation, so null status or visibility is stored as given.
     */
    public static ArtifactWorkflowStep build(StepStatus status, Boolean visible) {
        ArtifactWorkflowStep artifactWorkflowStep = new ArtifactWorkflowStep();
        artifactWorkflowStep.status = status;
        artifactWorkflowStep.visible = visible;

        return artifactWorkflowStep;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        ArtifactWorkflowStep that = (ArtifactWorkflowStep) object;
        return status == that.status &&
                Objects.equals(visible, that.visible);
    }

    @Override
    public int hashCode() {
        return Objects.hash(status, visible);
    }

    @Override
    public String toString() {
        return "ArtifactWorkflowStep{" +
                "status=" + status +
                ", visible=" + visible +
                '}';
    }
}
