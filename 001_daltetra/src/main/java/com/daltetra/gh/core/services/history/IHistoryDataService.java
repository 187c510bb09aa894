package com.daltetra.gh.core.services.history;

import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.history.HistoryField;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.models.history.artifact.ArtifactAndHistoryActionEntry;
import com.daltetra.gh.core.models.history.artifact.ArtifactFullHistoryAction;
import com.daltetra.gh.core.models.history.timeline.ArtifactTimelineSearchConfig;
import com.daltetra.gh.core.models.history.timeline.TimelinePagination;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Reads and writes artifact history. The Stream results should be consumed inside the caller's
 * transaction.
 */
public interface IHistoryDataService {
    /**
     * Create a history revision and current history action if it has not already
     *
     * @throws IOException
     * @throws IllegalStateException
     */
    HistoryRevision createRevision(RevisionType revisionType, EntityType entityType) throws IOException;


    /**
     * Get history :
     * - actions
     * - partial artifacts linked inside
     *
     * @throws IOException
     */
    Stream<ArtifactAndHistoryActionEntry> searchPartialArtifactHistoryStream(ArtifactTimelineSearchConfig artifactTimelineSearchConfig, TimelinePagination timelinePagination) throws IOException;


    /**
     * List the partial artifacts linked to the action id
     *
     * @throws IOException
     */
    Stream<ArtifactFullHistoryAction> listArtifactsHistoryOfAction(long actionId, List<String> filterArtifacts) throws IOException;

    /**
     * List all the artifacts at a given timestamp.
     */
    List<EnrichedArtifactWithoutPermissions> listArtifactsAtTimestamp(List<String> artifactIds, long timestamp) throws IOException;


    /**
     * List all the history fields of the artifact.
     *
     * @throws IOException
     */
    Stream<HistoryField> getArtifactHistoryFields(String artifactId) throws IOException;

    /**
     * Get the last known / up-to-date version of a specified artifact
     *
     * @throws IOException
     */
    EnrichedArtifactWithoutPermissions getLastKnownEnrichedArtifact(String artifactId) throws IOException;

    /**
     * Return count of all actions stored in DB
     * @return map to store number of occurrences for each type of action
     * @throws IOException
     */
    Map<ActionType, Long> getActionCounts() throws IOException;
}
