/*
 * Gives the shared adapter the text definition classes, the stored one for a STORE or missing
 * sourceType and the computed one otherwise. The stored hook narrows its return type to the exact
 * class.
 */
package com.daltetra.gh.core.models.serializers.field_definitions;

import com.daltetra.gh.core.models.fields.definitions.types.text.ComputedTextFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.text.StoredTextFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.text.TextFieldDefinition;

public class TextFieldDefinitionSerializer extends TypedFieldDefinitionSerializer<TextFieldDefinition> {

    @Override
    protected Class<StoredTextFieldDefinition> getStoredFieldDefinition() {
        return StoredTextFieldDefinition.class;
    }

    @Override
    protected Class<? extends TextFieldDefinition> getComputedFieldDefinition() {
        return ComputedTextFieldDefinition.class;
    }
}
