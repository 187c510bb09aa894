/*
 * Abstract base for time-series field definitions that fixes the field type to TIME_SERIES while
 * subclasses choose the SourceType. Gson reads and writes it through
 * TimeSeriesDefinitionSerializer, and equality adds the optional axis labels to the inherited
 * fields.
 */
package com.daltetra.gh.core.models.fields.definitions.types.time_series;

import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.serializers.field_definitions.TimeSeriesDefinitionSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.util.Objects;

@JsonAdapter(TimeSeriesDefinitionSerializer.class)
public abstract class TimeSeriesFieldDefinition extends FieldDefinition {
	public String xLabel;
	public String yLabel;

	protected TimeSeriesFieldDefinition(SourceType sourceType) {
		// Field type is fixed here so no subclass can supply another.
		super(FieldType.TIME_SERIES, sourceType);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		// The exact-class check above means two subclasses never compare equal, even with
		// identical labels.
		if (!super.equals(o)) return false;
		TimeSeriesFieldDefinition that = (TimeSeriesFieldDefinition) o;
		return Objects.equals(xLabel, that.xLabel) &&
				Objects.equals(yLabel, that.yLabel);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), xLabel, yLabel);
	}
}
