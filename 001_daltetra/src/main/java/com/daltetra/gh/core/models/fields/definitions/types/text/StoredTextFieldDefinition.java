package com.daltetra.gh.core.models.fields.definitions.types.text;

import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.visitors.IFieldDefinitionVisitor;

/**
 * The stored variant: values are entered and persisted, not computed.
 */
public class StoredTextFieldDefinition extends TextFieldDefinition {

    public StoredTextFieldDefinition() {
        super(SourceType.STORE);
    }

    @Override
    public void accept(IFieldDefinitionVisitor visitor, String fieldId) {
        // Overload resolution picks visit by this class's static type, which is why each concrete
        // subclass repeats accept.
        visitor.visit(this, fieldId);
    }
}
