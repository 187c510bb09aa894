package com.daltetra.gh.core.models.fields.definitions.types.time_series;

import com.daltetra.gh.core.models.fields.ComputationType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.computed.IComputedFieldDefinition;
import com.daltetra.gh.core.models.serializers.field_definitions.ComputedFieldDefinitionSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.util.Objects;

/**
 * Serialised by the computed-field adapter, which picks the concrete class from the computation
 * type.
 */
@JsonAdapter(ComputedFieldDefinitionSerializer.class)
public abstract class ComputedTimeSeriesFieldDefinition extends TimeSeriesFieldDefinition implements IComputedFieldDefinition {

    public ComputationType computationType;

    public ComputedTimeSeriesFieldDefinition() {
        super(SourceType.COMPUTE);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ComputedTimeSeriesFieldDefinition that = (ComputedTimeSeriesFieldDefinition) o;
        return computationType == that.computationType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), computationType);
    }
}
