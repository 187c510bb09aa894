/*
 * Sort-column visitor whose column hook has no default, so every implementer must define it.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.search.ArtifactSearchSort;

public interface ISortColumnVisitor extends IFieldSortColumnFieldVisitor{

	void visit(ArtifactSearchSort.SortColumn sortingColumn);

}
