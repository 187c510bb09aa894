package com.daltetra.gh.core.models.fields.definitions.types.reference;

import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.serializers.field_definitions.ReferenceFieldDefinitionSerializer;
import com.google.gson.annotations.JsonAdapter;

/**
 * A field whose values are ids of other artifacts. Gson picks the stored or computed subclass through ReferenceFieldDefinitionSerializer.
 */
@JsonAdapter(ReferenceFieldDefinitionSerializer.class)
public abstract class ReferenceFieldDefinition extends FieldDefinition {

    protected ReferenceFieldDefinition(SourceType sourceType) {
        // Fixes the field type to REFERENCE. Being protected, it runs only through the stored and
        // computed subclasses.
        super(FieldType.REFERENCE, sourceType);
    }
}
