/*
 * Joins one history action's metadata with the artifact as it stood after and before that action.
 * Either snapshot and the user may be null; the factory copies its arguments without validation.
 */
package com.daltetra.gh.core.models.history.artifact;

import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.models.history.ActionType;

import javax.annotation.Nullable;

public class ArtifactFullHistoryAction {
  public long actionId;
  public long timestamp;
  @Nullable
  public String actionUser;
  public ActionType actionType;
  public boolean isForeignRevisionsOnly;
  @Nullable
  public EnrichedArtifactWithoutPermissions after;
  @Nullable
  public EnrichedArtifactWithoutPermissions before;

  /**
   * after comes before before in the parameter list; both share a type, so swapping them compiles
   * silently and inverts the snapshots.
   */
  public static ArtifactFullHistoryAction build(long actionId, long timestamp, @Nullable String actionUser, ActionType actionType, boolean isForeignRevisionsOnly, @Nullable EnrichedArtifactWithoutPermissions after, @Nullable EnrichedArtifactWithoutPermissions before) {
    ArtifactFullHistoryAction artifactFullHistoryAction = new ArtifactFullHistoryAction();
    artifactFullHistoryAction.actionId = actionId;
    artifactFullHistoryAction.timestamp = timestamp;
    artifactFullHistoryAction.actionUser = actionUser;
    artifactFullHistoryAction.actionType = actionType;
    artifactFullHistoryAction.isForeignRevisionsOnly = isForeignRevisionsOnly;
    artifactFullHistoryAction.after = after;
    artifactFullHistoryAction.before = before;
    return artifactFullHistoryAction;
  }
}
