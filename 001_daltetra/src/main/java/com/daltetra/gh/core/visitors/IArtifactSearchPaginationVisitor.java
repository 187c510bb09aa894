/*
 * Declares a pagination hook with no default, so every implementor must supply it.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.search.ArtifactSearchPagination;

@SuppressWarnings("ALL")
public interface IArtifactSearchPaginationVisitor {
    void visit(ArtifactSearchPagination artifactSearchPagination);
}
