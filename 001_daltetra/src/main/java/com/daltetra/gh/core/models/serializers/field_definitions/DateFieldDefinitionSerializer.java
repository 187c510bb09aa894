package com.daltetra.gh.core.models.serializers.field_definitions;

import com.daltetra.gh.core.models.fields.definitions.types.date.ComputedDateFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.date.DateFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.date.StoredDateFieldDefinition;

/**
 * Gson adapter for date field definitions; a missing or STORE sourceType yields the stored class,
 * any other value yields the computed class.
 */
public class DateFieldDefinitionSerializer extends TypedFieldDefinitionSerializer<DateFieldDefinition> {

	@Override
	protected Class<? extends DateFieldDefinition> getStoredFieldDefinition() {
		return StoredDateFieldDefinition.class;
	}

	@Override
	protected Class<? extends DateFieldDefinition> getComputedFieldDefinition() {
		return ComputedDateFieldDefinition.class;
	}
}
