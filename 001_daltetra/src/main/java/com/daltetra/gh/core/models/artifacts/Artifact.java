package com.daltetra.gh.core.models.artifacts;

import com.daltetra.dip.logging.LoggableAPIResource;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.visitors.IArtifactVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

@UIModel
public class Artifact implements LoggableAPIResource {
    public String id;

    public BlueprintVersionId blueprintVersionId;

    public ArtifactStatus status = new ArtifactStatus();

    public String name;
    
    public Map<String, Object> fields = new HashMap<>();

    public Attachments attachments = new Attachments();

    public void accept(IArtifactVisitor artifactVisitor) {
        // Visit order is each field value, then status, then attachments, then the artifact itself
        // last, so a visitor sees the parts before the whole.
        this.fields.forEach((fieldId, fieldValue) -> artifactVisitor.visit(fieldValue));
        this.status.accept(artifactVisitor);
        this.attachments.accept(artifactVisitor);
        artifactVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Equality spans all fields, not just id, so two copies of one artifact with different
        // contents are unequal.
        Artifact artifact = (Artifact) o;
        return Objects.equals(id, artifact.id) &&
                Objects.equals(blueprintVersionId, artifact.blueprintVersionId) &&
                Objects.equals(status, artifact.status) &&
                Objects.equals(name, artifact.name) &&
                Objects.equals(fields, artifact.fields) &&
                Objects.equals(attachments, artifact.attachments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, blueprintVersionId, status, name, fields, attachments);
    }

    /**
     * Only the id is exposed for logging, keeping field contents out of logs.
     */
    public Map<String, Object> getLoggableIdentifiers() {
        return Collections.singletonMap("id", this.id);
    }
}
