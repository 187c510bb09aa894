/*
 * Holds one logged value of a time series with its timestamp; equality and hashing both use all
 * three fields.
 */
package com.daltetra.gh.core.models.time_series;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

@UIModel
public class TimeSeriesDatapoint {

    /**
     * The time series ID
     */
    public String timeSeriesId;

    /**
     * When this datapoint has been logged?
     */
    public long timestamp;

    /**
     * The value of this datapoint
     */
    public Object value;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TimeSeriesDatapoint that)) return false;
        // The cheap primitive timestamp check runs first, and value is compared through its own
        // equals, so arrays with equal contents still differ.
        return timestamp == that.timestamp
                && Objects.equals(timeSeriesId, that.timeSeriesId)
                && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(timeSeriesId, timestamp, value);
    }

}
