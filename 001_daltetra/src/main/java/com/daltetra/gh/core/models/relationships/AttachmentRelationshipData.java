/*
 * Relationship data pointing at one attachment by index, registered as the "attachment" variant in
 * RelationshipData's PolyJSON mapping. A visitor receives it through accept, and equality and
 * hashing depend on the index alone.
 */
package com.daltetra.gh.core.models.relationships;

import com.daltetra.gh.core.visitors.IRelationshipDataVisitor;

import java.util.Objects;

public class AttachmentRelationshipData extends RelationshipData {
    // region Attributes
    public static final String TYPE = "attachment";
    public int index;
    // endregion

    // region Public methods
    @Override
    public void accept(IRelationshipDataVisitor visitor, Object data) {
        // Double dispatch: the visitor's overload for this type runs, with data passed through
        // unchanged.
        visitor.visit(this, data);
    }
    // endregion

    // region Autogen
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass comparison keeps a subclass instance from ever equalling this one.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AttachmentRelationshipData that = (AttachmentRelationshipData) o;
        // The int is boxed for Objects.equals; two instances with index 2 are equal.
        return Objects.equals(this.index, that.index);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.index);
    }
    // endregion
}
