/*
 * Assembles an artifact search from a source and filters, plus an optional sort, pagination and
 * post-filters, and walks every part with one visitor. Every build overload funnels into the
 * five-argument form. The shorter forms supply an all-artifacts source or a null filter list where
 * they omit one, and the five-argument form turns that null into an empty list. Because the same
 * visitor is passed to each part's accept, its type must extend each part's visitor interface for
 * this to compile.
 */
package com.daltetra.gh.core.models.search;

import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig.AllArtifactSearchSource;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig.ArtifactSearchSource;
import com.daltetra.gh.core.visitors.IArtifactSearchQueryVisitor;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

@UIModel
public class ArtifactSearchQuery {
    /**
     * New instances start with an all-artifacts source; build overwrites it with the argument
     * exactly as given.
     */
    public ArtifactSearchSource artifactSearchSource = new AllArtifactSearchSource();
    public List<ArtifactFilter> artifactFilters = new ArrayList<>();
    @UINullable
    public ArtifactSearchSort artifactSearchSort;
    @UINullable
    public ArtifactSearchPagination artifactSearchPagination;
    /**
     * Starts empty but can become null, because the five-argument build stores a null argument
     * unchanged; accept checks for that case.
     */
    @UINullable
    public List<ArtifactPostFilter> artifactPostFilters = new ArrayList<>();

    public void accept(final IArtifactSearchQueryVisitor artifactSearchQueryVisitor) {
        // Visit order is the source, each filter in list order, the sort, the pagination, each
        // post-filter, and finally the query itself. Only the sort, pagination and post-filters
        // are checked for null before visiting.
        artifactSearchSource.accept(artifactSearchQueryVisitor);
        artifactFilters.forEach(artifactFilter -> artifactFilter.accept(artifactSearchQueryVisitor));
        if (artifactSearchSort != null) {
            artifactSearchSort.accept(artifactSearchQueryVisitor);
        }
        if (artifactSearchPagination != null) {
            artifactSearchPagination.accept(artifactSearchQueryVisitor);
        }
        if (artifactPostFilters != null) {
            artifactPostFilters.forEach(artifactPostFilter -> artifactPostFilter.accept(artifactSearchQueryVisitor));
        }
        artifactSearchQueryVisitor.visit(this);
    }

    public static ArtifactSearchQuery build(ArtifactSearchSource artifactSearchSource) {
        return build(artifactSearchSource, null);
    }

    /**
     * Arrays.asList wraps the varargs array, so the filter list has a fixed size. Called with no
     * arguments, it gives a query over all artifacts with no filters.
     */
    public static ArtifactSearchQuery build(ArtifactFilter... artifactFilters) {
        return build(AllArtifactSearchSource.build(), Arrays.asList(artifactFilters));
    }

    public static ArtifactSearchQuery build(@Nullable List<ArtifactFilter> artifactFilters) {
        return build(AllArtifactSearchSource.build(), artifactFilters);
    }

    public static ArtifactSearchQuery build(ArtifactSearchSource artifactSearchSource, @Nullable List<ArtifactFilter> artifactFilters) {
        return build(artifactSearchSource, artifactFilters, null, null, null);
    }

    public static ArtifactSearchQuery build(ArtifactSearchSource artifactSearchSource, @Nullable List<ArtifactFilter> artifactFilters,
                                            @Nullable ArtifactSearchSort artifactSearchSort, @Nullable ArtifactSearchPagination artifactSearchPagination,
                                            @Nullable List<ArtifactPostFilter> artifactPostFilters) {
        ArtifactSearchQuery artifactSearchQuery = new ArtifactSearchQuery();
        artifactSearchQuery.artifactSearchSource = artifactSearchSource;
        // A null argument becomes an empty list so accept can iterate safely; a non-null list is
        // stored itself, not copied.
        artifactSearchQuery.artifactFilters = artifactFilters != null ? artifactFilters: Lists.newArrayList();
        artifactSearchQuery.artifactSearchSort = artifactSearchSort;
        artifactSearchQuery.artifactSearchPagination = artifactSearchPagination;
        artifactSearchQuery.artifactPostFilters = artifactPostFilters;
        return artifactSearchQuery;
    }
}
