/*
 * Declares read access to artifact history, always under the caller's AuthCtx. It covers timeline
 * entries for a search query, field search results for one field id, and artifact states at given
 * timestamps. Each method can fail with IOException or DKUSecurityException.
 */
package com.daltetra.gh.core.services.artifacts;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.history.blueprint.UIHistoryFieldSearchResult;
import com.daltetra.gh.core.models.history.timeline.ArtifactTimelineSearchQuery;
import com.daltetra.gh.core.models.ui.UIArtifactAtTimestamp;
import com.daltetra.gh.core.models.ui.UIArtifactAtTimestampException;
import com.daltetra.gh.core.models.ui.UIHistoryEntries;
import com.daltetra.gh.core.utils.Either;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IArtifactHistoryService {

    UIHistoryEntries getArtifactHistoryEntries(final AuthCtx authCtx, ArtifactTimelineSearchQuery searchQuery) throws IOException, DKUSecurityException;
    UIHistoryFieldSearchResult getArtifactHistoryFields(AuthCtx authCtx, String fieldId) throws IOException, DKUSecurityException;

    /**
     * The input maps each timestamp to the set of artifact ids to resolve at that moment. Each
     * list element holds either a UIArtifactAtTimestampException or the artifact state, so
     * per-item failures sit beside successes.
     */
    List<Either<UIArtifactAtTimestampException, UIArtifactAtTimestamp>> getArtifactsAtTimestampOrExceptions(AuthCtx authCtx,
                                                                                                            Map<Long, Set<String>> timestampToArtifactIdsMap)
            throws IOException, DKUSecurityException;
}
