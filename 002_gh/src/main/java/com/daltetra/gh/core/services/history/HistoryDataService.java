/*
 * Builds history revisions for the action bound to the current thread's context and forwards
 * history and point-in-time artifact lookups to the revision and search DAOs. createRevision first
 * calls createRevisionWithoutId and then assigns a freshly allocated id. createRevisionWithoutId
 * needs a write transaction already recorded in GovernActionContext. The action id it stores in
 * that shared context is reused by every later revision of the same action. Every public method is
 * marked GHMandatoryTransaction.
 */
package com.daltetra.gh.core.services.history;

import com.daltetra.gh.core.context.GovernActionContext;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.history.HistoryAction;
import com.daltetra.gh.core.models.history.HistoryField;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.models.history.artifact.ArtifactAndHistoryActionEntry;
import com.daltetra.gh.core.models.history.artifact.ArtifactFullHistoryAction;
import com.daltetra.gh.core.models.history.timeline.ArtifactTimelineSearchConfig;
import com.daltetra.gh.core.models.history.timeline.TimelinePagination;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.history.IHistorySearchDAO;
import com.daltetra.gh.core.storage.history.IRevisionDAO;
import com.daltetra.gh.core.storage.search.IArtifactAtTimestampSearchDAO;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HistoryDataService implements IHistoryDataService {

    @Autowired
    private IRevisionDAO revisionDAO;

    @Autowired
    private IHistorySearchDAO historySearchDAO;

    @Autowired
    private IArtifactAtTimestampSearchDAO artifactAtTimestampSearchDAO;

    @Override
    @GHMandatoryTransaction
    public HistoryRevision createRevision(RevisionType type, EntityType entityType) throws IOException {
        // The revision comes back with id 0 and only the timestamp, action and author filled in,
        // so the real id from revisionDAO replaces that placeholder here.
        HistoryRevision historyRevision = createRevisionWithoutId(type, entityType);
        historyRevision.id = revisionDAO.newRevisionId();
        return historyRevision;
    }

    @Override
    @GHMandatoryTransaction
    public HistoryRevision createRevisionWithoutId(RevisionType type, EntityType entityType) throws IOException {
        final GovernActionContext.ContextContainer ghContext = GovernActionContext.getContext();
        // transactionStart is read below as the revision timestamp, so a context without an open
        // write transaction is rejected before anything is written.
        if (ghContext.transactionStart == null) {
            throw new IllegalStateException("Cannot create a revision without opening a Write transaction");
        }

        String authCtxIdentifier = GovernActionContext.getAuthCtxIdentifier();
        // The action id lives in the shared context, so only the first revision of an action
        // creates the HistoryAction record; later revisions in the same context skip this block
        // and reuse the id. The action is stamped with actionStart, while revisions use
        // transactionStart.
        if (ghContext.actionId == null) {
            ghContext.actionId = revisionDAO.newActionId();
            revisionDAO.createHistoryAction(HistoryAction.build(ghContext.actionId, ghContext.actionType, ghContext.actionStart.toInstant().toEpochMilli(), authCtxIdentifier));
        }
        // Id 0 marks a revision with no allocated id yet; callers that need one go through
        // createRevision.
        return HistoryRevision.build(
                0,
                ghContext.actionId,
                ghContext.transactionStart.toInstant().toEpochMilli(),
                type,
                entityType,
                authCtxIdentifier);
    }


    @Override
    @GHMandatoryTransaction
    public Stream<ArtifactAndHistoryActionEntry> searchPartialArtifactHistoryStream(ArtifactTimelineSearchConfig artifactTimelineSearchConfig, TimelinePagination timelinePagination) throws IOException {
        // Paging and filtering are left entirely to the DAO; the stream is returned as produced.
        return historySearchDAO.searchArtifactPartialHistoryActionStream(artifactTimelineSearchConfig, timelinePagination);
    }

    @Override
    @GHMandatoryTransaction
    public Stream<ArtifactFullHistoryAction> listArtifactsHistoryOfAction(long actionId, List<String> artifactIds) throws IOException {
        return historySearchDAO.listArtifactsHistoryOfAction(actionId, artifactIds);
    }


    @Override
    @GHMandatoryTransaction
    public List<EnrichedArtifactWithoutPermissions> listArtifactsAtTimestamp(List<String> artifactIds, long timestamp) throws IOException {
        // The DAO takes the timestamp first and the id list second, the reverse of this method's
        // parameter order.
        return artifactAtTimestampSearchDAO.listAtTimestamp(timestamp, artifactIds);
    }

    @Override
    @GHMandatoryTransaction
    public Stream<HistoryField> getArtifactHistoryFields(String artifactId) throws IOException {
        return historySearchDAO.getHistoryFieldsStream(artifactId);
    }

    @Override
    @GHMandatoryTransaction
    public EnrichedArtifactWithoutPermissions getLastKnownEnrichedArtifact(String artifactId) throws IOException {
        // Returns whatever the history store last recorded for the artifact, so it can describe an
        // artifact that no longer exists in current data.
        return historySearchDAO.getLastKnownEnrichedArtifact(artifactId);
    }

    @Override
    @GHMandatoryTransaction
    public Map<ActionType, Long> getActionCounts() throws IOException {
        return revisionDAO.getActionCounts();
    }

}
