/*
 * Holds one value of a time series at a timestamp. Equality and hashing cover the series id, the
 * timestamp and the value, with the value compared by its own equals.
 */
package com.daltetra.gh.core.models.time_series;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

@UIModel
public class TimeSeriesDatapoint {
    public String timeSeriesId;

    public long timestamp;

    public Object value;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof rather than a class check, so subclass instances can equal this type.
        if (!(o instanceof TimeSeriesDatapoint)) return false;
        TimeSeriesDatapoint that = (TimeSeriesDatapoint) o;
        return timestamp == that.timestamp && Objects.equals(timeSeriesId, that.timeSeriesId) &&
                Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(timeSeriesId, timestamp, value);
    }
}
