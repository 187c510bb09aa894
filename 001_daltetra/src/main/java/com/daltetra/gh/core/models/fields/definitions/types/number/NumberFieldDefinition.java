package com.daltetra.gh.core.models.fields.definitions.types.number;

import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.serializers.field_definitions.NumberFieldDefinitionSerializer;
import com.google.gson.annotations.JsonAdapter;

/**
 * A numeric field. Gson picks the stored or computed subclass through NumberFieldDefinitionSerializer.
 */
@JsonAdapter(NumberFieldDefinitionSerializer.class)
public abstract class NumberFieldDefinition extends FieldDefinition {

    protected NumberFieldDefinition(SourceType sourceType) {
        // Fixes the field type to NUMBER. Being protected, it runs only through the stored and
        // computed subclasses.
        super(FieldType.NUMBER, sourceType);
    }
}
