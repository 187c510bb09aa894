/*
 * Abstract base for boolean fields whose value is computed, not stored. The constructor fixes the
 * source to COMPUTE, and computationType records which computation is used. Gson uses
 * ComputedFieldDefinitionSerializer for it, and equality adds computationType to the inherited
 * checks.
 */
package com.daltetra.gh.core.models.fields.definitions.types.bool;

import com.daltetra.gh.core.models.fields.ComputationType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.computed.IComputedFieldDefinition;
import com.daltetra.gh.core.models.serializers.field_definitions.ComputedFieldDefinitionSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.util.Objects;

@JsonAdapter(ComputedFieldDefinitionSerializer.class)
public abstract class ComputedBooleanFieldDefinition extends BooleanFieldDefinition implements IComputedFieldDefinition {

    public ComputationType computationType;

    public ComputedBooleanFieldDefinition() {
        // The source type is hard-coded, so no subclass can build a stored variant through this
        // class.
        super(SourceType.COMPUTE);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The inherited fields must match before computationType is compared.
        if (!super.equals(o)) return false;
        ComputedBooleanFieldDefinition that = (ComputedBooleanFieldDefinition) o;
        return computationType == that.computationType;
    }

    @Override
    public int hashCode() {
        // Folds the parent hash in with computationType, matching the fields equals checks.
        return Objects.hash(super.hashCode(), computationType);
    }
}
