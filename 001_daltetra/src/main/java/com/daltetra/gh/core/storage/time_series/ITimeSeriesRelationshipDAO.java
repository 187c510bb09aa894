package com.daltetra.gh.core.storage.time_series;

import com.daltetra.gh.core.models.relationships.TimeSeriesRelationship;
import com.daltetra.gh.core.storage.IRelationshipDAO;

/**
 * Interface to relationship DAO between time series and other models.
 */
public interface ITimeSeriesRelationshipDAO extends IRelationshipDAO<TimeSeriesRelationship> {
}
