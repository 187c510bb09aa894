/*
 * Dispatches a raw field value of unknown type to a typed overload. Each typed overload is an
 * empty default for implementors to override.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.services.validation.errors.ValidationException;

import java.util.List;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public interface IFieldValueVisitor {

    /**
     * Checks the runtime class in this order: String, Boolean, Double, List, Map. Null is ignored.
     * An Integer or Long is not a Double, so a value 3 held as Integer throws ValidationException
     * instead of reaching visit(Double).
     */
    default void visit(Object fieldValue) {
        if (fieldValue != null) {
            if (fieldValue instanceof String) {
                this.visit((String) fieldValue);
            } else if (fieldValue instanceof Boolean) {
                this.visit((Boolean) fieldValue);
            } else if (fieldValue instanceof Double) {
                this.visit((Double) fieldValue);
            } else if (fieldValue instanceof List) {
                this.visit((List) fieldValue);
            } else if (fieldValue instanceof Map) {
                // JSON field values are maps holding the JSON text under "value".
                this.visit((Map) fieldValue);
            } else {
                throw new ValidationException("FieldValue type unknown: " + fieldValue.getClass().getName());
            }
        }
    }

    default void visit(String stringFieldValue) {
    }

    default void visit(Boolean booleanFieldValue) {
    }

    default void visit(Double doubleFieldValue) {
    }

    /**
     * Does not descend into the elements; IFieldAndListValueVisitor overrides this to do so.
     */
    default void visit(List<Object> listFieldValue) {
    }

    default void visit(Map<String, Object> mapFieldValue) {
    }
}
