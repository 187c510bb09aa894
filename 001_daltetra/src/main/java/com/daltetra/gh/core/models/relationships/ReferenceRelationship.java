/*
 * Relationship from one artifact to another: artifactIdFrom serves as the owning artifact id and
 * artifactIdTo as the entity id. accept visits the relationship data with the target id before
 * visiting the relationship itself. equalsExceptEntityId compares the inherited fields and the
 * source artifact but ignores the target, while equals and hashCode include both ids.
 */
package com.daltetra.gh.core.models.relationships;

import com.daltetra.gh.core.visitors.IRelationshipVisitor;

import java.util.Objects;

public class ReferenceRelationship extends Relationship {
    // region Attributes
    public String artifactIdFrom;
    public String artifactIdTo;
    // endregion

    // region Public methods
    @Override
    public String getArtifactId() {
        // The source artifact is reported as the owning artifact.
        return this.artifactIdFrom;
    }

    @Override
    public String getEntityId() {
        // The target artifact plays the role of the entity.
        return this.artifactIdTo;
    }

    @Override
    public void accept(IRelationshipVisitor visitor) {
        // relationshipData is inherited and must be non-null. The data is visited first, with the
        // target artifact id as its extra argument.
        this.relationshipData.accept(visitor, this.artifactIdTo);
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
        // The inherited fields are compared by Relationship's own rule before this class's fields.
        if (!super.equalsExceptEntityId(o)) {
            return false;
        }
        ReferenceRelationship that = (ReferenceRelationship) o;
        // The target is left out: relationships from A to B and from A to C match here, but not
        // under equals.
        return Objects.equals(this.artifactIdFrom, that.artifactIdFrom);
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
        ReferenceRelationship that = (ReferenceRelationship) o;
        // Both ids must match, on top of the inherited equality.
        return Objects.equals(this.artifactIdFrom, that.artifactIdFrom) &&
            Objects.equals(this.artifactIdTo, that.artifactIdTo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), this.artifactIdFrom, this.artifactIdTo);
    }
    // endregion
}
