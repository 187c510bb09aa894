/*
 * Models a workflow as a string-keyed map of steps and answers questions about their progress.
 * equals and hashCode compare the whole map, including each step's visibility flag, while
 * stepStatusesAreEqual looks only at statuses and treats a step missing from one side as
 * NOT_STARTED. isStarted and hasOnGoingStep each scan the step values and return false for an
 * empty map.
 */
package com.daltetra.gh.core.models.artifacts;

import com.daltetra.gh.core.visitors.IArtifactVisitor;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 *
 *
 * <p>
 * CROSS STACK
 */
public class ArtifactWorkflow {

    /**
     * Public and mutable, so callers fill it directly.
     */
    public Map<String, ArtifactWorkflowStep> steps = new HashMap<>();

    public void accept(IArtifactVisitor artifactVisitor) {
        artifactVisitor.visit(this);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        ArtifactWorkflow that = (ArtifactWorkflow) object;
        return Objects.equals(steps, that.steps);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(steps);
    }

    public static boolean stepStatusesAreEqual(@Nullable ArtifactWorkflow aw1, @Nullable ArtifactWorkflow aw2) {
        if (aw1 == null && aw2 == null) {
            return true;
        }
        if (aw1 != null && aw2 != null) {
            // Containment is checked both ways so keys present in only one workflow are covered:
            // {a: NOT_STARTED} vs {} is equal, {a: FINISHED} vs {} is not.
            return stepsStatusesAreContained(aw1, aw2) && stepsStatusesAreContained(aw2, aw1);
        }

        return false;
    }

    private static boolean stepsStatusesAreContained(ArtifactWorkflow aw1, ArtifactWorkflow aw2) {
        for (Map.Entry<String, ArtifactWorkflowStep> entry : aw1.steps.entrySet()) {
            // A missing key and a step with a null status both fall back to NOT_STARTED.
            final ArtifactWorkflowStep.StepStatus otherStepStatus = Optional.ofNullable(aw2.steps.get(entry.getKey()))
                    .map(s -> s.status).orElse(ArtifactWorkflowStep.StepStatus.NOT_STARTED);

            if (otherStepStatus != entry.getValue().status) {
                return false;
            }
        }

        return true;
    }

    public boolean isStarted() {
        // A step with a null status counts as started, since isNotStarted is false for it.
        return steps.values().stream().anyMatch(artifactWorkflowStep -> !artifactWorkflowStep.isNotStarted());
    }

    public boolean hasOnGoingStep() {
        return steps.values().stream().anyMatch(ArtifactWorkflowStep::isOngoing);
    }
}
