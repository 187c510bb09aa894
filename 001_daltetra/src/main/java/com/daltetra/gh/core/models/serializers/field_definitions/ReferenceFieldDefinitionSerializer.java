/*
 * Fills in the two class hooks of the shared adapter for reference fields, so that JSON with a
 * STORE or missing sourceType becomes the stored class and JSON with any other source type becomes
 * the computed class.
 */
package com.daltetra.gh.core.models.serializers.field_definitions;

import com.daltetra.gh.core.models.fields.definitions.types.reference.ComputedReferenceFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.ReferenceFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.StoredReferenceFieldDefinition;

public class ReferenceFieldDefinitionSerializer extends TypedFieldDefinitionSerializer<ReferenceFieldDefinition> {

	@Override
	protected Class<? extends ReferenceFieldDefinition> getStoredFieldDefinition() {
		return StoredReferenceFieldDefinition.class;
	}

	@Override
	protected Class<? extends ReferenceFieldDefinition> getComputedFieldDefinition() {
		return ComputedReferenceFieldDefinition.class;
	}
}
