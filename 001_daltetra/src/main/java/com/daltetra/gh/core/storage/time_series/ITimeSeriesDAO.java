package com.daltetra.gh.core.storage.time_series;

import com.daltetra.gh.core.models.time_series.TimeSeriesDatapoint;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Set;

/**
 * Storage of time series datapoints, keyed by a time series id that is reserved before any point
 * is written.
 */
public interface ITimeSeriesDAO {

    /**
     * Returns the next {@link com.daltetra.gh.core.models.TimeSeriesIdentifiable#timeSeriesId}.<br>
     * This identifier is an auto incremented index. <br>
     * It is pre-generating in Java before pushing the first points.
     *
     * @return the next {@link com.daltetra.gh.core.models.TimeSeriesIdentifiable#timeSeriesId}
     */
    String newId() throws IOException;

    /**
     * Returns the current value of the id sequence; ids whose numeric part is above it cannot
     * exist yet.
     */
    Long getCurrentSeqId() throws IOException;

    /**
     * Tests whether a time series with this id exists.
     */
    boolean exists(String timeSeriesId) throws IOException;

    /**
     * Pushes datapoints into a time series.
     *
     * @param datapoints the datapoints to push
     * @param replace    whether existing datapoint at the same timestamp must be replaced or not.
     * @throws IOException
     */
    void push(Set<TimeSeriesDatapoint> datapoints, boolean replace) throws IOException;

    /**
     * Lists time series datapoint in a time series.
     *
     * @param timeSeriesId the time series identifier
     * @return the time series datapoints
     */
    List<TimeSeriesDatapoint> list(String timeSeriesId) throws IOException;

    /**
     * Lists time series datapoint in a time series between the given timestamps (inclusive).
     *
     * @param timeSeriesId the time series identifier
     * @param from         a minimum timestamp (inclusive)
     * @param to           a maximum timestamp (inclusive)
     * @return the time series datapoints
     */
    List<TimeSeriesDatapoint> list(String timeSeriesId, Instant from, Instant to) throws IOException;

    /**
     * Deletes a time series and all datapoints attached.
     */
    void delete(String timeSeriesId) throws IOException;

    /**
     * Deletes datapoints within a time series between the given timestamps (inclusive).
     */
    void delete(String timeSeriesId, Instant from, Instant to) throws IOException;
}
