package com.daltetra.gh.core.models.relationships;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.visitors.IRelationshipDataVisitor;

/**
 * The type tags come from the subclass TYPE constants, so renaming a constant changes the
 * serialized form.
 */
@PolyJSON({
    @Mapping(type = AttachmentRelationshipData.TYPE, value = AttachmentRelationshipData.class),
    @Mapping(type = FieldRelationshipData.TYPE, value = FieldRelationshipData.class)
})
public abstract class RelationshipData {
    // region Public methods
    public abstract void accept(IRelationshipDataVisitor visitor, Object data);
    // endregion
}
