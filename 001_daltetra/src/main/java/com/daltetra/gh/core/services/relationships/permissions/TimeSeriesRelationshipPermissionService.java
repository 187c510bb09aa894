/*
 * Connects the time-series relationship handler to the shared relationship permission checks.
 * Entity IDs are resolved through that handler before the artifact and field rules run.
 */
package com.daltetra.gh.core.services.relationships.permissions;

import com.daltetra.gh.core.models.relationships.TimeSeriesRelationship;
import com.daltetra.gh.core.services.relationships.handlers.IRelationshipHandler;
import com.daltetra.gh.core.services.relationships.handlers.ITimeSeriesRelationshipHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TimeSeriesRelationshipPermissionService extends AbstractRelationshipPermissionService<TimeSeriesRelationship> implements ITimeSeriesRelationshipPermissionService {

	@Autowired
	private ITimeSeriesRelationshipHandler timeSeriesRelationshipHandler;

	/**
	 * Returns the handler the base class uses to turn entity IDs into time-series relationships.
	 */
	@Override
	protected IRelationshipHandler<TimeSeriesRelationship> getHandler() {
		return timeSeriesRelationshipHandler;
	}

}
