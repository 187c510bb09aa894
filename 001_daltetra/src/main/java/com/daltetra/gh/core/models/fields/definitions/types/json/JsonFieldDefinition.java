package com.daltetra.gh.core.models.fields.definitions.types.json;

import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.serializers.field_definitions.JsonFieldDefinitionSerializer;
import com.google.gson.annotations.JsonAdapter;

/**
 * A field holding JSON text; the stored value is a map whose "value" key holds the text. Gson picks the stored or computed subclass through JsonFieldDefinitionSerializer.
 */
@JsonAdapter(JsonFieldDefinitionSerializer.class)
public abstract class JsonFieldDefinition extends FieldDefinition {

    protected JsonFieldDefinition(SourceType sourceType) {
        // Fixes the field type to JSON. Being protected, it runs only through the stored and
        // computed subclasses.
        super(FieldType.JSON, sourceType);
    }
}
