package com.daltetra.gh.core.models.fields.definitions.types.bool;

import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.serializers.field_definitions.BooleanFieldDefinitionSerializer;
import com.google.gson.annotations.JsonAdapter;

/**
 * A yes/no field. Gson picks the stored or computed subclass through BooleanFieldDefinitionSerializer.
 */
@JsonAdapter(BooleanFieldDefinitionSerializer.class)
public abstract class BooleanFieldDefinition extends FieldDefinition {

    /**
     * Fixes the field type to BOOLEAN. Subclasses choose only whether values are stored or
     * computed.
     */
    protected BooleanFieldDefinition(SourceType sourceType) {
        super(FieldType.BOOLEAN, sourceType);
    }
}
