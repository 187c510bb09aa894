/*
 * Declares time-series operations performed on behalf of a caller. Each method takes an AuthCtx
 * and can fail with DKUSecurityException as well as IOException. Reads and deletes address one
 * series by id, with a nullable lower and upper timestamp bound.
 */
package com.daltetra.gh.core.services.time_series;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.time_series.TimeSeriesDatapoint;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public interface ITimeSeriesService {
	/**
	 * Returns the id of the new series that all given datapoints are attached to.
	 */
	String create(AuthCtx authCtx, Set<TimeSeriesDatapoint> timeSeriesDatapoints) throws IOException, DKUSecurityException;
	void push(AuthCtx authCtx, Set<TimeSeriesDatapoint> timeSeriesDatapoints, boolean upsert) throws IOException, DKUSecurityException;
	List<TimeSeriesDatapoint> get(AuthCtx authCtx, String timeSeriesId, @Nullable Long timestampMin, @Nullable Long timestampMax) throws IOException,
			DKUSecurityException;
	void delete(AuthCtx authCtx, String timeSeriesId, @Nullable Long timestampMin, @Nullable Long timestampMax) throws IOException, DKUSecurityException;
}
