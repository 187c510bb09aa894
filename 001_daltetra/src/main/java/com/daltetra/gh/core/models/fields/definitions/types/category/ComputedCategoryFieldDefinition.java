/*
 * Abstract base for category fields whose value is computed. It passes COMPUTE as the source to
 * CategoryFieldDefinition, which supplies the CATEGORY type and the empty category set.
 * computationType records the computation used. Gson uses ComputedFieldDefinitionSerializer here,
 * not the category serializer inherited from the parent.
 */
package com.daltetra.gh.core.models.fields.definitions.types.category;

import com.daltetra.gh.core.models.fields.ComputationType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.computed.IComputedFieldDefinition;
import com.daltetra.gh.core.models.serializers.field_definitions.ComputedFieldDefinitionSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.util.Objects;

@JsonAdapter(ComputedFieldDefinitionSerializer.class)
public abstract class ComputedCategoryFieldDefinition extends CategoryFieldDefinition implements IComputedFieldDefinition {

    public ComputationType computationType;

    public ComputedCategoryFieldDefinition() {
        // Fixes the source to COMPUTE; the parent's constructor is protected, so this is the only
        // path to a computed category definition in this branch.
        super(SourceType.COMPUTE);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Categories and the other base fields are compared through the parent before
        // computationType.
        if (!super.equals(o)) return false;
        ComputedCategoryFieldDefinition that = (ComputedCategoryFieldDefinition) o;
        return computationType == that.computationType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), computationType);
    }
}
