/*
 * Relationship data that targets a field: a field id plus details that are either plain or list.
 * It is the "field" variant of RelationshipData. accept visits the details first, then this
 * object, and equality covers both members.
 */
package com.daltetra.gh.core.models.relationships;

import com.daltetra.gh.core.visitors.IRelationshipDataVisitor;

import java.util.Objects;

public class FieldRelationshipData extends RelationshipData {
    // region Attributes
    public static final String TYPE = "field";
    public String fieldId;
    /**
     * Must be set before accept is called, since accept calls it directly.
     */
    public FieldRelationshipDataDetails details;
    // endregion

    // region Public methods
    @Override
    public void accept(IRelationshipDataVisitor visitor, Object data) {
        // The details are visited before this object, and they receive the field id they belong
        // to.
        this.details.accept(visitor, data, this.fieldId);
        visitor.visit(this, data);
    }
    // endregion

    // region Autogen
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FieldRelationshipData that = (FieldRelationshipData) o;
        // Equal only when both the field id and the details match, with the details compared
        // through their own equals.
        return Objects.equals(this.fieldId, that.fieldId) &&
            Objects.equals(this.details, that.details);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.fieldId, this.details);
    }
    // endregion
}
