/*
 * Abstract base for date fields whose value is computed, not stored. The constructor passes
 * COMPUTE as the source type to DateFieldDefinition, and computationType names the computation in
 * use. Gson uses ComputedFieldDefinitionSerializer, and equality and hashing extend the parent's
 * with computationType.
 */
package com.daltetra.gh.core.models.fields.definitions.types.date;

import com.daltetra.gh.core.models.fields.ComputationType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.computed.IComputedFieldDefinition;
import com.daltetra.gh.core.models.serializers.field_definitions.ComputedFieldDefinitionSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.util.Objects;

@JsonAdapter(ComputedFieldDefinitionSerializer.class)
public abstract class ComputedDateFieldDefinition extends DateFieldDefinition implements IComputedFieldDefinition {

    public ComputationType computationType;

    public ComputedDateFieldDefinition() {
        super(SourceType.COMPUTE);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Returns false early when any inherited field differs, so computationType is only
        // compared afterwards.
        if (!super.equals(o)) return false;
        ComputedDateFieldDefinition that = (ComputedDateFieldDefinition) o;
        return computationType == that.computationType;
    }

    @Override
    public int hashCode() {
        // Combines the parent hash with computationType, following the same fields as equals.
        return Objects.hash(super.hashCode(), computationType);
    }
}
