/*
 * Cursor and sizing options for paging a timeline; every field starts null.
 */
package com.daltetra.gh.core.models.history.timeline;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

@UIModel
public class TimelinePagination {

  /**
   * These defaults are only constants here; nothing in this class assigns them to pageSize or
   * maxEntriesPerAction.
   */
  public static final int DEFAULT_PAGE_SIZE = 10;

  public static final int DEFAULT_MAX_ENTRIES_PER_ACTION = 5;

  @UINullable
  public Long lastActionId;

  @UINullable
  public String lastInnerArtifactId;

  @UINullable
  public Integer pageSize;

  @UINullable
  public Integer maxEntriesPerAction;

}
