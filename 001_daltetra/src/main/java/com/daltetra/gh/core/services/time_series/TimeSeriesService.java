/*
 * Guards the time-series data service with caller checks and then delegates to it. create checks
 * only that the license allows governance writes. push, get and delete check relationship
 * permissions on the series ids involved: read permission for get, write permission for push and
 * delete. Each check runs before the delegated call, so a refused caller reaches no data. All four
 * methods run in a write transaction, get included.
 */
package com.daltetra.gh.core.services.time_series;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.time_series.TimeSeriesDatapoint;
import com.daltetra.gh.core.services.relationships.permissions.ITimeSeriesRelationshipPermissionService;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TimeSeriesService implements ITimeSeriesService {
	
	@Autowired private LicenseEnforcementService licenseEnforcementService;
	@Autowired private ITimeSeriesDataService timeSeriesDataService;
	@Autowired private ITimeSeriesRelationshipPermissionService timeSeriesRelationshipPermissionService;
	
	@Override
	@GHWriteTransaction
	public String create(AuthCtx authCtx, Set<TimeSeriesDatapoint> timeSeriesDatapoints) throws IOException, DKUSecurityException {
		// No series id is checked here, because the data service refuses any datapoint that
		// already carries an id; only the license gate applies.
		licenseEnforcementService.checkWriteGovernAllowed(authCtx);
		return timeSeriesDataService.create(timeSeriesDatapoints);
	}
	
	@Override
	@GHWriteTransaction
	public void push(AuthCtx authCtx, Set<TimeSeriesDatapoint> timeSeriesDatapoints, boolean upsert) throws IOException, DKUSecurityException {
		// Write permission is required on every time series touched by the pushed datapoints
		timeSeriesRelationshipPermissionService.checkRelationshipWritePermission(authCtx,
				timeSeriesDatapoints.stream().map(t -> t.timeSeriesId).collect(Collectors.toSet()));
		// This runs only after the permission check has passed for the distinct ids collected from
		// the datapoints.
		timeSeriesDataService.push(timeSeriesDatapoints, upsert);
	}
	
	@Override
	@GHWriteTransaction
	public List<TimeSeriesDatapoint> get(AuthCtx authCtx, String timeSeriesId, @Nullable Long timestampMin, @Nullable Long timestampMax)
			throws IOException, DKUSecurityException {
		// The single id is wrapped in a one-element set so the set-based permission check can be
		// reused.
		timeSeriesRelationshipPermissionService.checkRelationshipReadPermission(authCtx, Collections.singleton(timeSeriesId));
		return timeSeriesDataService.get(timeSeriesId, timestampMin, timestampMax);
	}
	
	@Override
	@GHWriteTransaction
	public void delete(AuthCtx authCtx, String timeSeriesId, @Nullable Long timestampMin, @Nullable Long timestampMax)
			throws IOException, DKUSecurityException {
		// Deleting any range, even a narrow one, needs the same write permission as pushing.
		timeSeriesRelationshipPermissionService.checkRelationshipWritePermission(authCtx, Collections.singleton(timeSeriesId));
		timeSeriesDataService.delete(timeSeriesId, timestampMin, timestampMax);
	}
}
