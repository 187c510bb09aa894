package com.daltetra.gh.core.models.fields.definitions.types.text;

import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.serializers.field_definitions.TextFieldDefinitionSerializer;
import com.google.gson.annotations.JsonAdapter;

/**
 * A free text field. Gson picks the stored or computed subclass through TextFieldDefinitionSerializer.
 */
@JsonAdapter(TextFieldDefinitionSerializer.class)
public abstract class TextFieldDefinition extends FieldDefinition {

    protected TextFieldDefinition(SourceType sourceType) {
        super(FieldType.TEXT, sourceType);
    }
}
