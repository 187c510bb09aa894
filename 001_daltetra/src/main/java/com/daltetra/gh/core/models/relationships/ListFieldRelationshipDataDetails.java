package com.daltetra.gh.core.models.relationships;

import com.daltetra.gh.core.visitors.IFieldRelationshipDataDetailsVisitor;

import java.util.Objects;

/**
 * List variant of field relationship details, pointing at one position in a list field by index.
 */
public class ListFieldRelationshipDataDetails extends FieldRelationshipDataDetails {
    // region Attributes
    public static final String TYPE = "list";
    /**
     * The list position the relationship refers to.
     */
    public int index;
    // endregion

    // region Public methods
    @Override
    public void accept(IFieldRelationshipDataDetailsVisitor visitor, Object data, String fieldId) {
        // The field id comes from the owning FieldRelationshipData, not from this object.
        visitor.visit(this, data, fieldId);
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
        ListFieldRelationshipDataDetails that = (ListFieldRelationshipDataDetails) o;
        // Only the index is compared, so the same position in two different fields gives equal
        // details.
        return Objects.equals(this.index, that.index);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.index);
    }
    // endregion
}
