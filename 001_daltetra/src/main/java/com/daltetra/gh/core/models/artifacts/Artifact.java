/*
 * Describes one governed item built from a blueprint version: its field values, status, workflow
 * progress and attachments. accept walks a visitor over each field value, then the status, then
 * the attachments, and finally the artifact itself. equals and hashCode cover all seven fields.
 * getLegacyStepId derives a single current step from the per-step workflow state.
 */
package com.daltetra.gh.core.models.artifacts;

import com.daltetra.dip.logging.LoggableAPIResource;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.StepDefinition;
import com.daltetra.gh.core.visitors.IArtifactVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@UIModel
public class Artifact implements LoggableAPIResource {
    public String id;

    public BlueprintVersionId blueprintVersionId;

    public ArtifactStatus status = new ArtifactStatus();

    public ArtifactWorkflow workflow = new ArtifactWorkflow();

    public String name;
    
    public Map<String, Object> fields = new HashMap<>();

    public Attachments attachments = new Attachments();

    public void accept(IArtifactVisitor artifactVisitor) {
        // Field values are visited in the map's iteration order, which the default HashMap does
        // not fix.
        this.fields.forEach((fieldId, fieldValue) -> artifactVisitor.visit(fieldValue));
        this.status.accept(artifactVisitor);
        this.attachments.accept(artifactVisitor);
        artifactVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Artifact artifact = (Artifact) o;
        return Objects.equals(id, artifact.id) &&
                Objects.equals(blueprintVersionId, artifact.blueprintVersionId) &&
                Objects.equals(status, artifact.status) &&
                Objects.equals(workflow, artifact.workflow) &&
                Objects.equals(name, artifact.name) &&
                Objects.equals(fields, artifact.fields) &&
                Objects.equals(attachments, artifact.attachments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, blueprintVersionId, status, workflow, name, fields, attachments);
    }

    /**
     * The step id of the legacy status for this workflow: the first visible step that is ongoing,
     * else the last visible step that was started (finished or skipped), else null.
     */
    public String getLegacyStepId(List<StepDefinition> visibleStepDefinitions) {
        String lastStarted = null;
        for (StepDefinition stepDefinition : visibleStepDefinitions) {
            // A null workflow makes every step count as absent, so the result is then null.
            ArtifactWorkflowStep step = workflow == null ? null : workflow.steps.get(stepDefinition.id);
            if (step == null || step.isNotStarted()) {
                continue;
            }
            if (step.isOngoing()) {
                return stepDefinition.id;
            }
            // Example: with steps A done, B not started, C skipped, A and then C are recorded and
            // C is returned. If B were ongoing, B would be returned at once.
            lastStarted = stepDefinition.id;
        }
        return lastStarted;
    }

    public Map<String, Object> getLoggableIdentifiers() {
        // Only the id is exposed for logging, as a single-entry map that cannot be modified.
        return Collections.singletonMap("id", this.id);
    }
}
