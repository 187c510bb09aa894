/*
 * Supplies the boolean stored and computed definition classes to the shared adapter, which picks
 * one of them from the JSON sourceType value and falls back to the stored class when that key is
 * absent.
 */
package com.daltetra.gh.core.models.serializers.field_definitions;

import com.daltetra.gh.core.models.fields.definitions.types.bool.BooleanFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.bool.ComputedBooleanFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.bool.StoredBooleanFieldDefinition;

public class BooleanFieldDefinitionSerializer  extends TypedFieldDefinitionSerializer<BooleanFieldDefinition> {

	@Override
	protected Class<? extends BooleanFieldDefinition> getStoredFieldDefinition() {
		return StoredBooleanFieldDefinition.class;
	}

	@Override
	protected Class<? extends BooleanFieldDefinition> getComputedFieldDefinition() {
		return ComputedBooleanFieldDefinition.class;
	}
}
