/*
 * Combines source, filter, sort, pagination and post-filter hooks with a query hook. The query,
 * sort and pagination methods are abstract, so implementors must write them.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactPostFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchQuery;

public interface IArtifactSearchQueryVisitor extends IArtifactSearchSourceVisitor, ArtifactFilter.IArtifactFilterVisitor, IArtifactSearchSortVisitor, IArtifactSearchPaginationVisitor, ArtifactPostFilter.IArtifactPostFilterVisitor {
    void visit(ArtifactSearchQuery artifactSearchQuery);
}
