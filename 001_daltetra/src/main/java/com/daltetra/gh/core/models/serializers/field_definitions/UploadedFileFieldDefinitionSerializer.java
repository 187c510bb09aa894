package com.daltetra.gh.core.models.serializers.field_definitions;

import com.daltetra.gh.core.models.fields.definitions.types.file.ComputedUploadedFileFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.file.StoredUploadedFileFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.file.UploadedFileFieldDefinition;

/**
 * Gson adapter for uploaded-file field definitions; a missing or STORE sourceType yields the
 * stored class, any other value yields the computed class.
 */
public class UploadedFileFieldDefinitionSerializer extends TypedFieldDefinitionSerializer<UploadedFileFieldDefinition> {

    @Override
    protected Class<? extends UploadedFileFieldDefinition> getStoredFieldDefinition() {
        return StoredUploadedFileFieldDefinition.class;
    }

    @Override
    protected Class<? extends UploadedFileFieldDefinition> getComputedFieldDefinition() {
        return ComputedUploadedFileFieldDefinition.class;
    }
}
