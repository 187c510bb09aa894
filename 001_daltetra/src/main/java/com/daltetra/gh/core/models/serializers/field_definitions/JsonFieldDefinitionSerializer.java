/*
 * Binds the generic field-definition serializer to JSON fields by returning the stored and
 * computed JSON definition classes from its two overrides.
 */
package com.daltetra.gh.core.models.serializers.field_definitions;

import com.daltetra.gh.core.models.fields.definitions.types.json.ComputedJsonFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.json.JsonFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.json.StoredJsonFieldDefinition;

public class JsonFieldDefinitionSerializer extends TypedFieldDefinitionSerializer<JsonFieldDefinition> {
    @Override
    protected Class<? extends JsonFieldDefinition> getStoredFieldDefinition() {
        return StoredJsonFieldDefinition.class;
    }

    /**
     * Counterpart to the stored class above; the return type requires a JsonFieldDefinition
     * subclass.
     */
    @Override
    protected Class<? extends JsonFieldDefinition> getComputedFieldDefinition() {
        return ComputedJsonFieldDefinition.class;
    }
}
