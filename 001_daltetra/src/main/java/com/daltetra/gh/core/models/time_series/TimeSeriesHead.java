package com.daltetra.gh.core.models.time_series;

import com.daltetra.gh.core.models.relationships.RelationshipEntity;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.Objects;

/**
 * Header row of a time series (its datapoints are stored apart): its id and the user or API key
 * that owns it, if any.
 */
@UIModel
public class TimeSeriesHead implements RelationshipEntity {
    public String id;
    @UINullable
    public String owner;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getOwner() {
        return owner;
    }

    public static TimeSeriesHead build(String id, String owner) {
        TimeSeriesHead head = new TimeSeriesHead();
        head.id = id;
        head.owner = owner;
        return head;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimeSeriesHead that = (TimeSeriesHead) o;
        return Objects.equals(id, that.id) && Objects.equals(owner, that.owner);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, owner);
    }
}
