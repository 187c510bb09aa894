/*
 * Relationship between an artifact and a time series, with the time series id serving as the
 * entity id. accept visits the relationship data with that id, then the relationship.
 * equalsExceptEntityId checks the inherited fields and the artifact only, while equals and
 * hashCode also include the time series id.
 */
package com.daltetra.gh.core.models.relationships;

import com.daltetra.gh.core.visitors.IRelationshipVisitor;

import java.util.Objects;

public class TimeSeriesRelationship extends Relationship {
    // region Attributes
    public String artifactId;
    public String timeSeriesId;
    // endregion

    // region Public methods
    @Override
    public String getArtifactId() {
        // The artifact that owns the relationship.
        return this.artifactId;
    }

    @Override
    public String getEntityId() {
        // The time series is the related entity.
        return this.timeSeriesId;
    }

    @Override
    public void accept(IRelationshipVisitor visitor) {
        // relationshipData must be non-null. The data is visited before the relationship, with the
        // time series id as its extra argument.
        this.relationshipData.accept(visitor, this.timeSeriesId);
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
        TimeSeriesRelationship that = (TimeSeriesRelationship) o;
        // The time series id is ignored, so one artifact linked to series S1 and to S2 matches
        // here but not under equals.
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
        TimeSeriesRelationship that = (TimeSeriesRelationship) o;
        // Both the artifact id and the time series id must match.
        return Objects.equals(this.artifactId, that.artifactId) &&
            Objects.equals(this.timeSeriesId, that.timeSeriesId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), this.artifactId, this.timeSeriesId);
    }
    // endregion
}
