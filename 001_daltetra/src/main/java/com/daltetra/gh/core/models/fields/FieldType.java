/*
 * Pairs each field type with the FieldDefinition subclass that models it, so code holding a type
 * constant can get the class to work with. There are nine constants, each bound to its class once,
 * when the enum is created. The mapping is one-to-one in the shown code, with no two constants
 * sharing a class. Adding a field type means adding a constant here with its definition class.
 */
package com.daltetra.gh.core.models.fields;

import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.bool.BooleanFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.category.CategoryFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.date.DateFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.file.UploadedFileFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.json.JsonFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.number.NumberFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.ReferenceFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.text.TextFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.time_series.TimeSeriesFieldDefinition;

public enum FieldType {
    NUMBER(NumberFieldDefinition.class),
    TEXT(TextFieldDefinition.class),
    UPLOADED_FILE(UploadedFileFieldDefinition.class),
    REFERENCE(ReferenceFieldDefinition.class),
    BOOLEAN(BooleanFieldDefinition.class),
    DATE(DateFieldDefinition.class),
    CATEGORY(CategoryFieldDefinition.class),
    TIME_SERIES(TimeSeriesFieldDefinition.class),
    JSON(JsonFieldDefinition.class);

    /**
     * The upper bound makes the compiler reject any constant whose class does not extend
     * FieldDefinition.
     */
    private final Class<? extends FieldDefinition> definitionClass;

    FieldType(Class<? extends FieldDefinition> definitionClass) {
        this.definitionClass = definitionClass;
    }

    /**
     * The bound is dropped on return, so a caller needing a FieldDefinition type must cast.
     */
    public Class<?> getDefinitionClazz() {
        return definitionClass;
    }
}
