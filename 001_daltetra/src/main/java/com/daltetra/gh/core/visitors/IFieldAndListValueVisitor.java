/*
 * Extends value dispatch into lists. Each element goes back through visit(Object), so nested lists
 * recurse, and a null list or a null element is skipped.
 */
package com.daltetra.gh.core.visitors;

import java.util.List;

@SuppressWarnings({"unchecked", "WeakerAccess"})
public interface IFieldAndListValueVisitor extends IFieldValueVisitor {
    @Override
    default void visit(List<Object> listFieldValue) {
        if (listFieldValue != null) {
            listFieldValue.forEach(this::visit);
        }
    }
}
