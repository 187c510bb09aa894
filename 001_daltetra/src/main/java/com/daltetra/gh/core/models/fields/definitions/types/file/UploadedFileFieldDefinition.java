package com.daltetra.gh.core.models.fields.definitions.types.file;

import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.serializers.field_definitions.UploadedFileFieldDefinitionSerializer;
import com.google.gson.annotations.JsonAdapter;

/**
 * A field whose values are uploaded files. Gson picks the stored or computed subclass through UploadedFileFieldDefinitionSerializer.
 */
@JsonAdapter(UploadedFileFieldDefinitionSerializer.class)
public abstract class UploadedFileFieldDefinition extends FieldDefinition {

    protected UploadedFileFieldDefinition(SourceType sourceType) {
        // Fixes the field type to UPLOADED_FILE. Being protected, it runs only through the stored
        // and computed subclasses.
        super(FieldType.UPLOADED_FILE, sourceType);
    }
}
