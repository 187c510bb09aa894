/*
 * Filter criteria for an artifact timeline search. List filters start as empty lists and scalar
 * filters start as null, and every field may be null on the UI side.
 */
package com.daltetra.gh.core.models.history.timeline;

import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class ArtifactTimelineSearchConfig {
  // search filters
  @UINullable
  public Long actionId;
  @UINullable
  public List<String> artifactIds = new ArrayList<>();
  @UINullable
  public List<String> blueprintIds = new ArrayList<>();
  @UINullable
  public List<String> fieldIds = new ArrayList<>();
  /**
   * Boxed Long is used so that an unset bound (null) stays distinct from a timestamp of 0.
   */
  @UINullable
  public Long actionAfterDate;
  @UINullable
  public Long actionBeforeDate;
  @UINullable
  public List<String> users = new ArrayList<>();
  @UINullable
  public List<ActionType> actionTypes = new ArrayList<>();
}
