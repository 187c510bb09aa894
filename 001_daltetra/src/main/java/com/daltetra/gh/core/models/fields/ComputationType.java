/*
 * Links each computation kind to the FieldDefinition subclass that models it; BACKREFERENCE, the
 * only constant, maps to BackreferenceFieldDefinition.
 */
package com.daltetra.gh.core.models.fields;

import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.backreference.BackreferenceFieldDefinition;

public enum ComputationType {
    BACKREFERENCE(BackreferenceFieldDefinition.class);

    private final Class<? extends FieldDefinition> definitionClass;

    ComputationType(Class<? extends FieldDefinition> definitionClass) {
        this.definitionClass = definitionClass;
    }

    /**
     * Returns the stored class under the wider `Class<?>` type, so callers lose the
     * FieldDefinition bound.
     */
    public Class<?> getDefinitionClazz() {
        return definitionClass;
    }
}
