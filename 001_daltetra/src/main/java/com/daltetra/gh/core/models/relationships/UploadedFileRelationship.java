/*
 * Relationship between an artifact and an uploaded file, with the file id serving as the entity
 * id. accept visits the relationship data with that id before the relationship itself.
 * equalsExceptEntityId compares the inherited fields and the artifact while ignoring which file is
 * linked; equals and hashCode include the file id too.
 */
package com.daltetra.gh.core.models.relationships;

import com.daltetra.gh.core.visitors.IRelationshipVisitor;

import java.util.Objects;

public class UploadedFileRelationship extends Relationship {
    // region Attributes
    public String artifactId;
    public String uploadedFileId;
    // endregion

    // region Public methods
    @Override
    public String getArtifactId() {
        // The artifact that owns the relationship.
        return this.artifactId;
    }

    @Override
    public String getEntityId() {
        // The uploaded file is the related entity.
        return this.uploadedFileId;
    }

    @Override
    public void accept(IRelationshipVisitor visitor) {
        // relationshipData must be non-null. The data is visited first, with the uploaded file id
        // as its extra argument.
        this.relationshipData.accept(visitor, this.uploadedFileId);
        visitor.visit(this);
    }
    // endregion

    // region Autogen
    @Override
    public boolean equalsExceptEntityId(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The inherited fields are checked first, using Relationship's rule.
        if (!super.equalsExceptEntityId(o)) {
            return false;
        }
        UploadedFileRelationship that = (UploadedFileRelationship) o;
        // The file id is ignored, so one artifact linked to file F1 and to F2 matches here but not
        // under equals.
        return Objects.equals(this.artifactId, that.artifactId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        UploadedFileRelationship that = (UploadedFileRelationship) o;
        // Both the artifact id and the uploaded file id must match.
        return Objects.equals(this.artifactId, that.artifactId) &&
            Objects.equals(this.uploadedFileId, that.uploadedFileId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), this.artifactId, this.uploadedFileId);
    }
    // endregion
}
