/*
 * Maps each result row to a TimeSeriesDatapoint by parsing the JSON column named in the
 * QTimeSeries metadata, so a query only needs to select that column; other columns and the row
 * number are ignored.
 */
package com.daltetra.gh.core.storage.sql.time_series;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.time_series.TimeSeriesDatapoint;
import com.daltetra.gh.core.storage.sql.model.QTimeSeries;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

@Service
public class TimeSeriesRowMapper implements RowMapper<TimeSeriesDatapoint> {
  @Override
  public TimeSeriesDatapoint mapRow(ResultSet rs, int rowNum) throws SQLException {
    TimeSeriesDatapoint d = JSON.parse(rs.getString(ColumnMetadata.getName(QTimeSeries.timeSeries.timeSeriesJson)), TimeSeriesDatapoint.class);
    return d;
  }
}
