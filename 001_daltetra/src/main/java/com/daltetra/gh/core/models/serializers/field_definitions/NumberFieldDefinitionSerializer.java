/*
 * Maps number field JSON to the stored definition class when sourceType is STORE or absent, and to
 * the computed definition class for any other source type, by filling in the two class hooks of
 * the shared adapter.
 */
package com.daltetra.gh.core.models.serializers.field_definitions;

import com.daltetra.gh.core.models.fields.definitions.types.number.ComputedNumberFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.number.NumberFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.number.StoredNumberFieldDefinition;

public class NumberFieldDefinitionSerializer extends TypedFieldDefinitionSerializer<NumberFieldDefinition> {

    @Override
    protected Class<? extends NumberFieldDefinition> getStoredFieldDefinition() {
        return StoredNumberFieldDefinition.class;
    }

    @Override
    protected Class<? extends NumberFieldDefinition> getComputedFieldDefinition() {
        return ComputedNumberFieldDefinition.class;
    }
}
