/*
 * Mutable UI model for one revision inside a history action, carrying the operation, the entity
 * type and an optional user.
 */
package com.daltetra.gh.core.models.history;

import com.daltetra.gh.core.models.EntityType;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import javax.annotation.Nullable;

@UIModel
public class HistoryRevision {
  public long id;
  public long actionId;
  public long timestamp;
  public RevisionType operation;
  public EntityType entityType;
  @UINullable
  public String user;

  /**
   * The first parameter is named revisionId but is stored in id; only user is marked nullable.
   */
  public static HistoryRevision build(long revisionId, long actionId, long timestamp, RevisionType operation, EntityType entityType, @Nullable String user) {
    HistoryRevision historyRevision = new HistoryRevision();
    historyRevision.id = revisionId;
    historyRevision.actionId = actionId;
    historyRevision.timestamp = timestamp;
    historyRevision.operation = operation;
    historyRevision.entityType = entityType;
    historyRevision.user = user;
    return historyRevision;
  }
}
