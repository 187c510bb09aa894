/*
 * Abstract base for the extra detail of a field relationship. PolyJSON picks the subclass from a
 * type tag, "plain" or "list", and accept hands the owning field id to the visitor.
 */
package com.daltetra.gh.core.models.relationships;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.visitors.IFieldRelationshipDataDetailsVisitor;

@PolyJSON({
    @Mapping(type = "plain", value = PlainFieldRelationshipDataDetails.class),
    @Mapping(type = ListFieldRelationshipDataDetails.TYPE, value = ListFieldRelationshipDataDetails.class),
})
public abstract class FieldRelationshipDataDetails {
    // region Public methods
    public abstract void accept(IFieldRelationshipDataDetailsVisitor visitor, Object data, String fieldId);
    // endregion
}
