/*
 * Stores time series data points in a PostgreSQL table as JSON rows matched by series id and
 * timestamp, and keeps a history table with one revision row per added, updated or deleted point.
 * push is the main write path. It groups incoming points by series and reads back the stored
 * points in their time span. It then drops unchanged points and sends the rest to create (insert
 * batch) or save (update batch), each of which records history through insertHistoryRevisions.
 * list reads points through TimeSeriesRowMapper, and delete reads the affected points before
 * removing them so their history can be written. Database access errors are logged and rethrown as
 * DataStoreIOException.
 */
package com.daltetra.gh.core.storage.sql.time_series;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.models.time_series.TimeSeriesDatapoint;
import com.daltetra.gh.core.services.history.IHistoryDataService;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.daltetra.gh.core.storage.sql.model.QTimeSeries;
import com.daltetra.gh.core.storage.sql.model.QTimeSeriesHistory;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.daltetra.gh.core.storage.time_series.ITimeSeriesDAO;
import com.google.common.collect.Sets;
import com.querydsl.core.types.Order;
import com.querydsl.core.types.OrderSpecifier;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLInsertClause;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.SingleColumnRowMapper;

public class TimeSeriesDAO extends AbstractPostgreSQLClient implements ITimeSeriesDAO {
  private static final DKULogger logger = DKULogger.getLogger("gh.storage.time_series");

  /**
   * Turns the JSON column of each selected row into a data point for both list overloads.
   */
  @Autowired
  private TimeSeriesRowMapper timeSeriesRowMapper;
  /**
   * Supplies the revision metadata that insertHistoryRevisions writes next to each point.
   */
  @Autowired
  private IHistoryDataService historyDataService;

  @Override
  public String newId() throws IOException {
    try {
      // nextval advances the sequence, so each call yields a new number even if no row ever uses
      // it.
      SQLQuery<Long> sqlQuery = sqlQueryFactory
          .select(SQLExpressions.nextval("time_series_seq"));

      long seq = querydslJdbcTemplate.queryForObject(sqlQuery, Long.class);
      return Long.toString(seq);
    } catch (DataAccessException e) {
      logger.error("Cannot reach Daltetra Govern database", e);
      throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
    }
  }

  @Override
  public Long getCurrentSeqId() throws IOException {
    try {
      // last_value reads the sequence without advancing it, unlike newId.
      String sqlQuery = "SELECT last_value FROM time_series_seq";
      return (Long) querydslJdbcTemplate.queryForObject(sqlQuery, Long.class);
    } catch (DataAccessException e) {
      logger.error("Cannot reach Daltetra Govern database", e);
      throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
    }
  }

  @Override
  public boolean exists(String id) throws IOException {
    try {
      SQLQuery<Integer> query = sqlQueryFactory
          .select(Expressions.constant(1))
          .from(QTimeSeries.timeSeries)
          .where(QTimeSeries.timeSeries.timeSeriesId.eq(id));

      // Only whether any row came back matters; the selected constant is never inspected.
      return !querydslJdbcTemplate.query(query, new SingleColumnRowMapper<>(String.class)).isEmpty();
    } catch (DataAccessException e) {
      logger.error("Cannot reach Daltetra Govern database", e);
      throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
    }
  }

  private void create(Set<TimeSeriesDatapoint> dataPoints) throws IOException {
    if (CollectionUtils.isEmpty(dataPoints)) {
      return;
    }
    try {
      // One insert batch entry per point; only the JSON column is set here.
      SQLInsertClause query = sqlQueryFactory.insert(QTimeSeries.timeSeries);
      dataPoints.forEach(d -> query
          .set(QTimeSeries.timeSeries.timeSeriesJson, QueryBuilderUtils.toJsonb(d))
          .addBatch());
      querydslJdbcTemplate.batchUpdate(query);

      // Add an history revision for every data point
      insertHistoryRevisions(RevisionType.ADD, dataPoints);
    } catch (DataAccessException e) {
      logger.error("Cannot reach Daltetra Govern database", e);
      throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
    }
  }

  private void save(Set<TimeSeriesDatapoint> dataPoints) throws IOException {
    if (CollectionUtils.isEmpty(dataPoints)) {
      return;
    }
    try {

      SQLUpdateClause query = sqlQueryFactory.update(QTimeSeries.timeSeries);

      for (TimeSeriesDatapoint dataPoint : dataPoints) {
        // Rows are matched on series id plus the point's epoch-millisecond timestamp converted to
        // UTC, the same key push used to classify the point as modified.
        query.set(QTimeSeries.timeSeries.timeSeriesJson, QueryBuilderUtils.toJsonb(dataPoint))
            .where(QTimeSeries.timeSeries.timeSeriesId.eq(dataPoint.timeSeriesId).and(QTimeSeries.timeSeries.timeSeriesTimestamp.eq(OffsetDateTime.ofInstant(Instant.ofEpochMilli(dataPoint.timestamp), ZoneOffset.UTC))))
            .addBatch();
      }
      int[] updateResults = querydslJdbcTemplate.batchUpdate(query);

      // Every batch entry must touch exactly one row; a count of 0 arises when no row has that id
      // and timestamp. This DataStoreIOException is not a DataAccessException, so it passes the
      // catch below, and no UPDATE history is written.
      if (IntStream.of(updateResults).anyMatch(updateResult -> updateResult != 1)) {
        throw new DataStoreIOException("Error updating the dataPoints");
      }

      // Add an history revision for every data point
      insertHistoryRevisions(RevisionType.UPDATE, dataPoints);
    } catch (DataAccessException e) {
      logger.error("Cannot reach Daltetra Govern database", e);
      throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
    }
  }

  /**
   * Inserts a list of time series data points in the database, by batches.
   * Batches are prepared for create and update, then used to generate and execute queries.
   * The data points are grouped by time series.
   * If data is already present for the specified timestamp, then the data point is considered as modified.
   */
  @Override
  public void push(Set<TimeSeriesDatapoint> dataPoints, boolean upsert) throws IOException {
    if (CollectionUtils.isEmpty(dataPoints)) {
      return;
    }
    // Both sets are filled for all series before any write, so a rejection for one series leaves
    // the database unchanged by this call.
    Set<TimeSeriesDatapoint> toCreate = Sets.newHashSet();
    Set<TimeSeriesDatapoint> toSave = Sets.newHashSet();

    Map<String, List<TimeSeriesDatapoint>> dataPointsMap = dataPoints.stream().collect(Collectors.groupingBy(point -> point.timeSeriesId));

    // for every timeseries, check for modified datapoints
    for (Map.Entry<String, List<TimeSeriesDatapoint>> idAndPoints : dataPointsMap.entrySet()) {
      List<TimeSeriesDatapoint> inputDataPointsSorted = idAndPoints.getValue().stream().sorted(Comparator.comparingLong(o -> o.timestamp)).collect(Collectors.toList());
      // list uses exclusive bounds, so widening by one millisecond on each side makes the window
      // inclusive: input timestamps 1000 and 5000 query after 999 and before 5001.
      Instant minSearchTimestamp = Instant.ofEpochMilli(inputDataPointsSorted.get(0).timestamp - 1);
      Instant maxSearchTimestamp = Instant.ofEpochMilli(inputDataPointsSorted.get(inputDataPointsSorted.size() - 1).timestamp + 1);

      List<TimeSeriesDatapoint> existingPoints = list(idAndPoints.getKey(), minSearchTimestamp, maxSearchTimestamp);
      // contains relies on TimeSeriesDatapoint equality, so an input point equal to a stored one
      // is dropped as unchanged.
      List<TimeSeriesDatapoint> timestampUniqueNewOrModifiedDatapoints = inputDataPointsSorted.stream().filter(dp ->
              !existingPoints.contains(dp)  // new datapoint or modified
          )
          .collect(Collectors.groupingBy(timeSeriesDatapoint -> timeSeriesDatapoint.timestamp)
          ).values().stream().map(dpList -> {
            if (dpList.size() > 1) {
              logger.warn("Trying to insert several data points with the same time series ID and timestamp, keeping only the last one: " + dpList.get(0).timeSeriesId + ", " + dpList.get(0).timestamp);
            }
            // Several inputs sharing a timestamp collapse to the last one in stream order; since
            // sorting is stable and the input is a Set, that order comes from the set's iteration.
            return dpList.get(dpList.size() - 1);
          }
          ).collect(Collectors.toList());

      // Split between modified and new datapoints
      Map<Boolean, List<TimeSeriesDatapoint>> datapoints = timestampUniqueNewOrModifiedDatapoints.stream().collect(Collectors.groupingBy(dataPoint ->
          existingPoints.stream().anyMatch(existingPoint -> existingPoint.timestamp == dataPoint.timestamp)
      ));

      // A remaining point counts as modified when some stored point has its timestamp, and as new
      // otherwise. getOrDefault covers a series where groupingBy produced only one of the two
      // keys.
      List<TimeSeriesDatapoint> modifiedDataPoints = datapoints.getOrDefault(true, Collections.emptyList());
      // Throwing here aborts the whole push, including series already checked.
      if (upsert == false && !CollectionUtils.isEmpty(modifiedDataPoints)) {
        throw new DataStoreIOException("Cannot modify time series data points when upsert=false: " +
            modifiedDataPoints.stream().map(point -> String.format("ts:%s, value:%s", point.timestamp, point.value)).collect(Collectors.joining(", ")));
      }
      toCreate.addAll(datapoints.getOrDefault(false, Collections.emptyList()));
      toSave.addAll(modifiedDataPoints);
    }

    // create runs before save; each returns at once on an empty set.
    create(toCreate);
    save(toSave);
  }

  /**
   * Lists the data points of a time series in the database.
   */
  @Override
  public List<TimeSeriesDatapoint> list(String timeSeriesId) throws IOException {
    // Null bounds drop the timestamp filters, returning the whole series in ascending time order.
    return list(timeSeriesId, null, null);
  }

  @Override
  public List<TimeSeriesDatapoint> list(String timeSeriesId, @Nullable Instant timestampMin, @Nullable Instant timestampMax) throws IOException {
    try {
      SQLQuery<?> query = sqlQueryFactory.select(QTimeSeries.timeSeries.timeSeriesJson)
          .from(QTimeSeries.timeSeries)
          .where(QTimeSeries.timeSeries.timeSeriesId.eq(timeSeriesId))
          .orderBy(new OrderSpecifier(Order.ASC, QTimeSeries.timeSeries.timeSeriesTimestamp));

      // after and before are strict comparisons, so a point exactly at either bound is excluded.
      if (timestampMin != null)
        query.where(QTimeSeries.timeSeries.timeSeriesTimestamp.after(OffsetDateTime.ofInstant(timestampMin, ZoneOffset.UTC)));
      if (timestampMax != null)
        query.where(QTimeSeries.timeSeries.timeSeriesTimestamp.before(OffsetDateTime.ofInstant(timestampMax, ZoneOffset.UTC)));

      return querydslJdbcTemplate.query(query, timeSeriesRowMapper);
    } catch (DataAccessException e) {
      logger.error("Cannot reach Daltetra Govern database", e);
      throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
    }
  }

  /**
   * Deletes one or several time series data point(s) by time series ID in the database.
   */
  @Override
  public void delete(String timeSeriesId) throws IOException {
    // Null bounds remove every point of the series, each with a DELETE revision.
    delete(timeSeriesId, null, null);
  }

  @Override
  public void delete(String timeSeriesId, @Nullable Instant timestampMin, @Nullable Instant timestampMax) throws IOException {
    try {
      // Points are read before deletion because the history rows need their JSON, which is gone
      // once the delete runs. The read uses the same exclusive bounds as the delete.
      List<TimeSeriesDatapoint> deletedDataPoints = list(timeSeriesId, timestampMin, timestampMax);
      insertHistoryRevisions(RevisionType.DELETE, deletedDataPoints);

      SQLDeleteClause query = sqlQueryFactory.delete(QTimeSeries.timeSeries)
          .where(QTimeSeries.timeSeries.timeSeriesId.eq(timeSeriesId));
      if (timestampMin != null)
        query.where(QTimeSeries.timeSeries.timeSeriesTimestamp.after(OffsetDateTime.ofInstant(timestampMin, ZoneOffset.UTC)));
      if (timestampMax != null)
        query.where(QTimeSeries.timeSeries.timeSeriesTimestamp.before(OffsetDateTime.ofInstant(timestampMax, ZoneOffset.UTC)));

      querydslJdbcTemplate.update(query);
    } catch (DataAccessException e) {
      logger.error("Cannot reach Daltetra Govern database", e);
      throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
    }
  }

  /**
   * Writes one history row per point, pairing a revision from historyDataService with the point's
   * JSON. It has no catch of its own; callers invoke it inside their try blocks, so they wrap a
   * DataAccessException raised here.
   */
  private void insertHistoryRevisions(RevisionType revisionType, Collection<TimeSeriesDatapoint> datapoints) throws IOException {
    if (CollectionUtils.isEmpty(datapoints)) {
      return;
    }
    SQLInsertClause insertHistory = sqlQueryFactory.insert(QTimeSeriesHistory.timeSeriesHistory);
    for (TimeSeriesDatapoint datapoint : datapoints) {
      // A separate revision is created for every point rather than one shared by the batch.
      HistoryRevision historyRevision = historyDataService.createRevision(revisionType, EntityType.TIME_SERIES);
      insertHistory
          .set(QTimeSeriesHistory.timeSeriesHistory._revisionJson, QueryBuilderUtils.toJsonb(historyRevision))
          .set(QTimeSeriesHistory.timeSeriesHistory.timeSeriesJson, QueryBuilderUtils.toJsonb(datapoint))
          .addBatch();
    }
    querydslJdbcTemplate.batchUpdate(insertHistory);
  }

}
