package com.daltetra.gh.core.models.fields.definitions.types.reference;

import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.visitors.IFieldDefinitionVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The stored variant: values are entered and persisted, not computed.
 */
public class StoredReferenceFieldDefinition extends ReferenceFieldDefinition {
    /**
     * Blueprint ids the referenced artifacts may belong to; empty means any blueprint.
     */
    public List<String> allowedBlueprints = new ArrayList<>();

    public StoredReferenceFieldDefinition() {
        super(SourceType.STORE);
    }

    @Override
    public void accept(IFieldDefinitionVisitor visitor, String fieldId) {
        // Overload resolution picks visit by this class's static type, so each concrete subclass
        // repeats accept.
        visitor.visit(this, fieldId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        StoredReferenceFieldDefinition that = (StoredReferenceFieldDefinition) o;
        // List equality is order-sensitive, so ["a", "b"] and ["b", "a"] are unequal even though
        // they allow the same blueprints.
        return Objects.equals(allowedBlueprints, that.allowedBlueprints);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), allowedBlueprints);
    }
}
