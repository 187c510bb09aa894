/*
 * Bundles the timeline filters with optional pagination into one request object.
 */
package com.daltetra.gh.core.models.history.timeline;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import javax.annotation.Nullable;

@UIModel
public class ArtifactTimelineSearchQuery {
    public ArtifactTimelineSearchConfig timelineSearchConfig;
    @UINullable
    public TimelinePagination timelinePagination;

    /**
     * searchConfig goes into timelineSearchConfig unchecked, while a null timelinePagination is
     * stored as null.
     */
    public static ArtifactTimelineSearchQuery build(ArtifactTimelineSearchConfig searchConfig, @Nullable TimelinePagination timelinePagination) {
        ArtifactTimelineSearchQuery artifactTimelineSearchQuery = new ArtifactTimelineSearchQuery();
        artifactTimelineSearchQuery.timelineSearchConfig = searchConfig;
        artifactTimelineSearchQuery.timelinePagination = timelinePagination;
        return artifactTimelineSearchQuery;
    }
}
