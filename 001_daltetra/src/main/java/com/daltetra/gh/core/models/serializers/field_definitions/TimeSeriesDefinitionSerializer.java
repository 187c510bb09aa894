/*
 * Supplies the time-series stored and computed definition classes to the shared adapter, which
 * chooses between them by the JSON sourceType. The stored hook returns the exact class type, which
 * Java's covariant overrides allow.
 */
package com.daltetra.gh.core.models.serializers.field_definitions;

import com.daltetra.gh.core.models.fields.definitions.types.time_series.ComputedTimeSeriesFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.time_series.StoredTimeSeriesFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.time_series.TimeSeriesFieldDefinition;

public class TimeSeriesDefinitionSerializer extends TypedFieldDefinitionSerializer<TimeSeriesFieldDefinition> {

    @Override
    protected Class<StoredTimeSeriesFieldDefinition> getStoredFieldDefinition() {
        return StoredTimeSeriesFieldDefinition.class;
    }

    @Override
    protected Class<? extends TimeSeriesFieldDefinition> getComputedFieldDefinition() {
        return ComputedTimeSeriesFieldDefinition.class;
    }
}
