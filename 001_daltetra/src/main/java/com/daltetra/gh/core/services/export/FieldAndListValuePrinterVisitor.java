/*
 * Base for field value visitors that collect printed values into a shared list; a list value is
 * printed by visiting each element in order, and a null list adds nothing.
 */
package com.daltetra.gh.core.services.export;

import com.daltetra.gh.core.visitors.IFieldValueVisitor;

import java.util.List;

abstract class FieldAndListValuePrinterVisitor implements IFieldValueVisitor {
    List<String> exportFieldValues;

    public FieldAndListValuePrinterVisitor(List<String> exportFieldValues) {
        this.exportFieldValues = exportFieldValues;
    }

    @Override
    public void visit(List<Object> listFieldValue) {
        if (listFieldValue != null) {
            for (Object o : listFieldValue) {
                visit(o);
            }
        }
    }
}
