package com.daltetra.gh.core.models.relationships;

import com.daltetra.gh.core.visitors.IRelationshipVisitor;

import java.util.Objects;

/**
 * A link from an artifact to another entity (artifact, uploaded file, time series), with the data
 * telling where in the artifact the link comes from.
 */
public abstract class Relationship {
    // region Attributes
    public RelationshipData relationshipData;
    // endregion

    // region Public methods
    public abstract String getArtifactId();

    public abstract String getEntityId();

    public abstract void accept(IRelationshipVisitor visitor);
    // endregion

    // region Autogen
    /**
     * Same source and same relationship data, whatever the target entity. Subclasses add their
     * source fields.
     */
    public boolean equalsExceptEntityId(Object o) {
        return sameRelationshipData(o);
    }

    @Override
    public boolean equals(Object o) {
        return sameRelationshipData(o);
    }

    private boolean sameRelationshipData(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Relationship that = (Relationship) o;
        return Objects.equals(this.relationshipData, that.relationshipData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.relationshipData);
    }
    // endregion
}
