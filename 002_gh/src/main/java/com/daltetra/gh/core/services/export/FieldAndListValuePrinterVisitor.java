/*
 * Lets a field's stored value be either a single value or a list; a null or empty list is exported
 * as the single entry "[]", and each element of a non-empty list goes back through visit.
 */
package com.daltetra.gh.core.services.export;

import com.daltetra.gh.core.visitors.IFieldValueVisitor;

import java.util.List;

import org.springframework.util.CollectionUtils;

abstract class FieldAndListValuePrinterVisitor implements IFieldValueVisitor {
    List<String> exportFieldValues;

    public FieldAndListValuePrinterVisitor(List<String> exportFieldValues) {
        this.exportFieldValues = exportFieldValues;
    }

    @Override
    public void visit(List<Object> listFieldValue) {
        if (CollectionUtils.isEmpty(listFieldValue)) {
            exportFieldValues.add("[]");
        } else {
            // Each element is visited on its own, so a list of n values adds n separate entries to
            // exportFieldValues rather than one joined string.
            for (Object item : listFieldValue) {
                visit(item);
            }
        }
    }
}
