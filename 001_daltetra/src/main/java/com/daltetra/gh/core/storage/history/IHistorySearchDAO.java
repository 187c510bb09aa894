/*
 * History lookup contract for artifacts in which every method returns data and none is void.
 * Timeline search takes a search config plus pagination and streams artifact and history-action
 * pairs. A second method streams full history entries for one action id together with a list named
 * orArtifactIds. A third streams the history fields of one artifact id. The last returns one
 * artifact's last known enriched form, typed without permissions.
 */
package com.daltetra.gh.core.storage.history;

import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.models.history.HistoryField;
import com.daltetra.gh.core.models.history.artifact.ArtifactAndHistoryActionEntry;
import com.daltetra.gh.core.models.history.artifact.ArtifactFullHistoryAction;
import com.daltetra.gh.core.models.history.timeline.ArtifactTimelineSearchConfig;
import com.daltetra.gh.core.models.history.timeline.TimelinePagination;

import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

public interface IHistorySearchDAO {
    Stream<ArtifactAndHistoryActionEntry> searchArtifactPartialHistoryActionStream(ArtifactTimelineSearchConfig searchConfig, TimelinePagination pagination) throws IOException;
    Stream<ArtifactFullHistoryAction> listArtifactsHistoryOfAction(long actionId, List<String> orArtifactIds) throws IOException;
    Stream<HistoryField> getHistoryFieldsStream(String artifactId) throws IOException;
    EnrichedArtifactWithoutPermissions getLastKnownEnrichedArtifact(String artifactId) throws IOException;
}
