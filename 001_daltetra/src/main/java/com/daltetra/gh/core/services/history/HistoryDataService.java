/*
 * Thin Spring service over three history DAOs, where every public method carries
 * @GHMandatoryTransaction. All methods except createRevision pass their arguments straight
 * through. createRevision reads the per-action context from GovernActionContext, creates and
 * stores one history action the first time it is called for that context, and writes its id back
 * into the shared context so later revisions in the same action reuse it. Revisions are stamped
 * with the transaction start time, while the action is stamped with the action start time.
 */
package com.daltetra.gh.core.services.history;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtx.AuthSource;
import com.daltetra.gh.core.context.GovernActionContext;
import com.daltetra.gh.core.context.GovernActionContext.ContextContainer;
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
import java.util.Optional;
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


    /*
        Revision
     */

    @Override
    @GHMandatoryTransaction
    public HistoryRevision createRevision(RevisionType revisionType, EntityType entityType) throws IOException {
        ContextContainer ghContext = GovernActionContext.getContext();
        // transactionStart is required because it supplies the revision timestamp below; without a
        // recorded write transaction the call fails before anything is created.
        if (ghContext.transactionStart == null) {
            throw new IllegalStateException("Cannot create a revision without opening a Write transaction");
        }
        // Both a missing auth context and one whose source is AuthSource.NONE give a null user
        // identifier, which is then stored on the action and the revision.
        String userIdentifier = Optional.ofNullable(ghContext.authCtx)
                .map(authCtx -> authCtx.getAuthSource() == AuthSource.NONE ? null : authCtx)
                .map(AuthCtx::getIdentifier)
                .orElse(null);
        // Only the first revision of an action reaches this branch. Setting actionId on the shared
        // context makes later calls skip it, so each action is recorded once. actionStart must be
        // set here, since it is converted to epoch milliseconds for the action.
        if (ghContext.actionId == null) {
            ghContext.actionId = revisionDAO.newActionId();
            revisionDAO.createHistoryAction(HistoryAction.build(
                    ghContext.actionId,
                    ghContext.actionType,
                    ghContext.actionStart.toInstant().toEpochMilli(),
                    userIdentifier));
        }

        // A fresh revision id is taken from the DAO for every call, while the action id is shared
        // by all revisions of the same action.
        return HistoryRevision.build(
                revisionDAO.newRevisionId(),
                ghContext.actionId,
                ghContext.transactionStart.toInstant().toEpochMilli(),
                revisionType,
                entityType,
                userIdentifier);
    }

    @Override
    @GHMandatoryTransaction
    public Stream<ArtifactAndHistoryActionEntry> searchPartialArtifactHistoryStream(ArtifactTimelineSearchConfig artifactTimelineSearchConfig, TimelinePagination timelinePagination)
            throws IOException{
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
        // The DAO expects the timestamp first and the ids second, the reverse of this method's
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
        return historySearchDAO.getLastKnownEnrichedArtifact(artifactId);
    }

    @Override
    @GHMandatoryTransaction
    public Map<ActionType, Long> getActionCounts() throws IOException{
        // The counts come straight from the revision DAO, keyed by action type.
        return revisionDAO.getActionCounts();
    }

}
