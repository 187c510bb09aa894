package com.daltetra.gh.core.models.relationships;

import com.daltetra.gh.core.visitors.IFieldRelationshipDataDetailsVisitor;

/**
 * The relationship comes from a single-valued field; there is no position to record.
 */
public class PlainFieldRelationshipDataDetails extends FieldRelationshipDataDetails {
    // region Attributes
    public static final String TYPE = "plain";
    // endregion

    public PlainFieldRelationshipDataDetails() {
    }

    // region Public methods
    @Override
    public void accept(IFieldRelationshipDataDetailsVisitor visitor, Object data, String fieldId) {
        visitor.visit(this, data, fieldId);
    }
    // endregion

    // region Autogen
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o != null && getClass() == o.getClass();
    }

    @Override
    public int hashCode() {
        return PlainFieldRelationshipDataDetails.class.hashCode();
    }
    // endregion
}
