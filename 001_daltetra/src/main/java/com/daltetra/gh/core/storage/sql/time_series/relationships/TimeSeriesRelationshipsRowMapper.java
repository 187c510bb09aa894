/*
 * Turns one result row into a TimeSeriesRelationship by parsing the JSON stored in the
 * relationship JSON column; the row number is ignored.
 */
package com.daltetra.gh.core.storage.sql.time_series.relationships;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.relationships.TimeSeriesRelationship;
import com.daltetra.gh.core.storage.sql.model.QTimeSeriesRelationships;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * This class is used to convert SQL result into {@link TimeSeriesRelationship} java object
 */
@Service
public class TimeSeriesRelationshipsRowMapper implements RowMapper<TimeSeriesRelationship> {
    @Override
    public TimeSeriesRelationship mapRow(ResultSet rs, int rowNum) throws SQLException {
        // The column is looked up by its name from the query metadata, so any query using this
        // mapper must select that column.
        final TimeSeriesRelationship r = JSON.parse(rs.getString(ColumnMetadata.getName(QTimeSeriesRelationships.timeSeriesRelationships.timeSeriesRelationshipJson)), TimeSeriesRelationship.class);
        return r;
    }
}
