/*
 * Ties the generic handler contract to time-series relationships, adding no members.
 */
package com.daltetra.gh.core.services.relationships.handlers;

import com.daltetra.gh.core.models.relationships.TimeSeriesRelationship;

public interface ITimeSeriesRelationshipHandler extends IRelationshipHandler<TimeSeriesRelationship> {
}
