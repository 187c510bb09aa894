/*
 * Declares operations on time-series datapoints that take no caller context: creating a series
 * under a newly generated id, pushing points with optional upsert, reading or deleting a series by
 * id within optional epoch-millisecond bounds, and clearing an owner from series heads.
 */
package com.daltetra.gh.core.services.time_series;

import com.daltetra.gh.core.models.time_series.TimeSeriesDatapoint;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public interface ITimeSeriesDataService {
	String create(Set<TimeSeriesDatapoint> timeSeriesDatapoints) throws IOException;
	void push(Set<TimeSeriesDatapoint> timeSeriesDatapoints, boolean upsert) throws IOException;
	List<TimeSeriesDatapoint> get(String timeSeriesId, @Nullable Long timestampMin, @Nullable Long timestampMax) throws IOException;
	void delete(String timeSeriesId, @Nullable Long timestampMin, @Nullable Long timestampMax) throws IOException;
	void deleteOwnersFromTimeSeriesHeads(String owner) throws IOException;
}
