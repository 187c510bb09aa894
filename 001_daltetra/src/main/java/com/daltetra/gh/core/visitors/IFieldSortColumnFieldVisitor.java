/*
 * Declares an abstract hook for a field sort column field, so implementors must supply it.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.search.ArtifactSearchSort;

@SuppressWarnings({"unused"})
public interface IFieldSortColumnFieldVisitor {
    void visit(ArtifactSearchSort.FieldSortColumnField fieldSortColumnField);
}
