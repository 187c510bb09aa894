/*
 * Storage contract for time-series head records: minting ids, existence checks, creation, single
 * and batch lookup, and removing an owner across heads, each able to fail with IOException.
 */
package com.daltetra.gh.core.storage.time_series;

import com.daltetra.gh.core.models.time_series.TimeSeriesHead;

import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

public interface ITimeSeriesHeadDAO {
    String newId() throws IOException;

    boolean exists(String timeSeriesId) throws IOException;

    void create(TimeSeriesHead timeSeriesHead) throws IOException;

    TimeSeriesHead get(String timeSeriesId) throws IOException;

    Stream<TimeSeriesHead> listTimeSeriesHeadStream(List<String> timeSeriesIds) throws IOException;

    void deleteOwnersFromTimeSeriesHeads(String ownerId) throws IOException;
}
