/*
 * Validates time-series datapoints and hands them to the time-series DAO, running each operation
 * in a write or read-only transaction. create stamps one freshly built id on every datapoint and
 * then reuses push, so created points pass the same checks as pushed ones. push validates every
 * point before the DAO is called, so one bad point rejects the whole set. get and delete receive
 * their bounds as epoch milliseconds and turn them into Instants, with null staying null.
 */
package com.daltetra.gh.core.services.time_series;

import com.daltetra.gh.core.models.time_series.TimeSeriesDatapoint;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.time_series.ITimeSeriesDAO;
import com.daltetra.gh.core.storage.time_series.ITimeSeriesHeadDAO;
import com.daltetra.gh.core.utils.IdentifiersUtils;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TimeSeriesDataService implements ITimeSeriesDataService {
	
	@Autowired private ITimeSeriesDAO timeSeriesDAO;
	@Autowired private ITimeSeriesHeadDAO timeSeriesHeadDAO;
	
	@Override
	@GHWriteTransaction
	public String create(Set<TimeSeriesDatapoint> timeSeriesDatapoints) throws IOException {
		// Any datapoint that already carries an id fails the whole creation, and it fails before a
		// new id is drawn from the DAO.
		timeSeriesDatapoints.forEach(dp -> {
			if(StringUtils.isNotEmpty(dp.timeSeriesId)) {
				throw new ValidationException("Time-series ID `" + dp.timeSeriesId + "` can't be set in creation");
			}
		});
		
		String id = IdentifiersUtils.buildTimeSeriesId(timeSeriesDAO.newId());
		// This sets the field on the caller's own datapoint objects, which are the objects push
		// then receives.
		timeSeriesDatapoints.forEach(dp -> dp.timeSeriesId = id);
		push(timeSeriesDatapoints, false);
		return id;
	}
	
	@Override
	@GHWriteTransaction
	public void push(Set<TimeSeriesDatapoint> timeSeriesDatapoints, boolean upsert) throws IOException {
		// The sequence id is read once and then used to validate the id of every datapoint.
		Long currentSeqId = timeSeriesDAO.getCurrentSeqId();
		for(TimeSeriesDatapoint timeSeriesDataPoint : timeSeriesDatapoints) {
			IdentifiersUtils.checkTimeSeriesIdValidity(timeSeriesDataPoint.timeSeriesId, currentSeqId);
			// Only a zero timestamp is refused; any other value, negative ones included, passes.
			if(timeSeriesDataPoint.timestamp == 0) {
				throw new ValidationException("Invalid timestamp: " + timeSeriesDataPoint.timestamp + " for timeSeries: " + timeSeriesDataPoint.timeSeriesId);
			}
			if(timeSeriesDataPoint.value == null) {
				throw new ValidationException("Null value for timeSeries: " + timeSeriesDataPoint.timeSeriesId);
			}
		}

		// This is reached only when every datapoint passed the checks; upsert is passed to the DAO
		// unchanged.
		timeSeriesDAO.push(timeSeriesDatapoints, upsert);
	}
	
	@Override
	@GHReadonlyTransaction
	public List<TimeSeriesDatapoint> get(String timeSeriesId, @Nullable Long timestampMin, @Nullable Long timestampMax)
			throws IOException {
		// For example, a timestampMin of 1500 becomes an Instant 1.5 seconds after the epoch,
		// while a null bound reaches the DAO as null.
		return timeSeriesDAO.list(timeSeriesId, timestampMin == null ? null : Instant.ofEpochMilli(timestampMin), timestampMax == null ? null : Instant.ofEpochMilli(timestampMax));
	}
	
	@Override
	@GHWriteTransaction
	public void delete(String timeSeriesId, @Nullable Long timestampMin, @Nullable Long timestampMax) throws IOException {
		timeSeriesDAO.delete(timeSeriesId, timestampMin == null ? null : Instant.ofEpochMilli(timestampMin), timestampMax == null ? null : Instant.ofEpochMilli(timestampMax));
	}

	@Override
	@GHWriteTransaction
	public void deleteOwnersFromTimeSeriesHeads(String owner) throws IOException {
		timeSeriesHeadDAO.deleteOwnersFromTimeSeriesHeads(owner);
	}
}
