package com.daltetra.gh.core.models.fields.definitions.types.date;

import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.serializers.field_definitions.DateFieldDefinitionSerializer;
import com.google.gson.annotations.JsonAdapter;

/**
 * A calendar date field; stored values are ISO date strings. Gson picks the stored or computed subclass through DateFieldDefinitionSerializer.
 */
@JsonAdapter(DateFieldDefinitionSerializer.class)
public abstract class DateFieldDefinition extends FieldDefinition {

    protected DateFieldDefinition(SourceType sourceType) {
        // Fixes the field type to DATE. Being protected, it runs only through the stored and
        // computed subclasses.
        super(FieldType.DATE, sourceType);
    }
}
