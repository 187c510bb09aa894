/*
 * Declares an abstract sort hook on top of the inherited sort column hooks.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.search.ArtifactSearchSort;

public interface IArtifactSearchSortVisitor extends ISortColumnVisitor {
    void visit(ArtifactSearchSort artifactSearchSort);
}
