/*
 * Gives the shared adapter the two category definition classes; a JSON object whose sourceType is
 * STORE, or that has no sourceType, becomes the stored class, and any other source type becomes
 * the computed class.
 */
package com.daltetra.gh.core.models.serializers.field_definitions;

import com.daltetra.gh.core.models.fields.definitions.types.category.CategoryFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.category.ComputedCategoryFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.category.StoredCategoryFieldDefinition;

public class CategoryFieldDefinitionSerializer extends TypedFieldDefinitionSerializer<CategoryFieldDefinition> {

	@Override
	protected Class<? extends CategoryFieldDefinition> getStoredFieldDefinition() {
		return StoredCategoryFieldDefinition.class;
	}

	@Override
	protected Class<? extends CategoryFieldDefinition> getComputedFieldDefinition() {
		return ComputedCategoryFieldDefinition.class;
	}
}
