/*
 * Stores time series heads as JSON documents in a PostgreSQL table, using Querydsl queries run
 * through a JDBC template, and writes a history table beside it. Creating a head and removing an
 * owner each add a history row. That row carries a revision from the history data service and the
 * head's JSON as it stands after the change. Reads turn the stored JSON back into TimeSeriesHead
 * objects with the nested row mapper. Each data access failure is logged and rethrown as
 * DataStoreIOException, and get turns a wrong result size into NotFoundException.
 */
package com.daltetra.gh.core.storage.sql.time_series;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.models.time_series.TimeSeriesHead;
import com.daltetra.gh.core.services.history.IHistoryDataService;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.daltetra.gh.core.storage.sql.model.QTimeSeriesHeads;
import com.daltetra.gh.core.storage.sql.model.QTimeSeriesHeadsHistory;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.daltetra.gh.core.storage.time_series.ITimeSeriesHeadDAO;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLInsertClause;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class TimeSeriesHeadDAO extends AbstractPostgreSQLClient implements ITimeSeriesHeadDAO {

	private static final DKULogger logger = DKULogger.getLogger("gh.storage.time_series_head");

	/**
	 * Supplies the revision that goes with every history row this class writes.
	 */
	@Autowired private IHistoryDataService historyDataService;
	
	@Override
	public String newId() throws IOException {
		try {
			// Takes the next value of the time_series_seq sequence and returns it as a decimal
			// string, so a value of 42 gives "42"; no row is written here.
			SQLQuery<Long> sqlQuery = sqlQueryFactory.select(SQLExpressions.nextval("time_series_seq"));
			long seq = querydslJdbcTemplate.queryForObject(sqlQuery, Long.class);

			return Long.toString(seq);
		} catch(DataAccessException e) {
			logger.error("Cannot reach Daltetra Govern database", e);
			throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
		}
	}
	
	@Override
	public boolean exists(String id) throws IOException {
		try {
			// Selects the constant 1 for each row with this id. The rows are only counted, so an
			// empty result list means no head has that id.
			SQLQuery<Integer> query = sqlQueryFactory.select(Expressions.constant(1))
					.from(QTimeSeriesHeads.timeSeriesHeads)
					.where(QTimeSeriesHeads.timeSeriesHeads.timeSeriesHeadId.eq(id));
			
			return !querydslJdbcTemplate.query(query, new SingleColumnRowMapper<>(String.class)).isEmpty();
		} catch(DataAccessException e) {
			logger.error("Cannot reach Daltetra Govern database", e);
			throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
		}
	}
	
	@Override
	public void create(TimeSeriesHead timeSeriesHead) throws IOException {
		try {
			// Only the JSON column is set by this insert.
			SQLInsertClause insertQuery = sqlQueryFactory.insert(QTimeSeriesHeads.timeSeriesHeads)
				.set(QTimeSeriesHeads.timeSeriesHeads.timeSeriesHeadJson, QueryBuilderUtils.toJsonb(timeSeriesHead));
			querydslJdbcTemplate.update(insertQuery);
			
			// The history row stores the same JSON as the new head under an ADD revision, so the
			// history holds the full state at creation.
			HistoryRevision revision = historyDataService.createRevision(RevisionType.ADD, EntityType.TIME_SERIES_HEAD);
			
			SQLInsertClause insertHistoryQuery = sqlQueryFactory.insert(QTimeSeriesHeadsHistory.timeSeriesHeadsHistory)
					.set(QTimeSeriesHeadsHistory.timeSeriesHeadsHistory._revisionJson, QueryBuilderUtils.toJsonb(revision))
					.set(QTimeSeriesHeadsHistory.timeSeriesHeadsHistory.timeSeriesHeadJson, QueryBuilderUtils.toJsonb(timeSeriesHead));
			querydslJdbcTemplate.update(insertHistoryQuery);
			
		} catch (DataAccessException e) {
			logger.error("Cannot reach Daltetra Govern database", e);
			throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
		}
	}
	
	@Override
	public TimeSeriesHead get(String id) throws IOException {
		try {
			SQLQuery<?> query = sqlQueryFactory.select(QTimeSeriesHeads.timeSeriesHeads.timeSeriesHeadJson)
					.from(QTimeSeriesHeads.timeSeriesHeads)
					.where(QTimeSeriesHeads.timeSeriesHeads.timeSeriesHeadId.eq(id));

			
			// queryForObject needs exactly one row. Zero rows or several rows raise
			// IncorrectResultSizeDataAccessException, which is caught below.
			return querydslJdbcTemplate.queryForObject(query, new TimeSeriesHeadRowMapper());
		} catch(IncorrectResultSizeDataAccessException e) {
			// Both a missing id and duplicate rows for one id end up here as not found.
			throw new NotFoundException("Time Series Head does not exist: " + id);
		} catch(DataAccessException e) {
			logger.error("Cannot reach Daltetra Govern database", e);
			throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
		}
	}

	@Override
	public Stream<TimeSeriesHead> listTimeSeriesHeadStream(List<String> ids) throws IOException {
		try {
			SQLQuery<?> query = sqlQueryFactory.select(QTimeSeriesHeads.timeSeriesHeads.timeSeriesHeadJson)
					.from(QTimeSeriesHeads.timeSeriesHeads)
					.where(QTimeSeriesHeads.timeSeriesHeads.timeSeriesHeadId.in(ids));

			// The stream reads rows lazily, so the caller must close it to release the underlying
			// result set. Ids with no row are simply absent, and the order follows the database,
			// not the list.
			return querydslJdbcTemplate.queryForStream(query, new TimeSeriesHeadRowMapper());
		} catch(DataAccessException e) {
			logger.error("Cannot reach Daltetra Govern database", e);
			throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
		}
	}
	
	@Override
	public void deleteOwnersFromTimeSeriesHeads(String owner) throws IOException {
		try {
			// Finds the ids of all heads whose JSON "owner" field, read as a string, equals the
			// given owner.
			SQLQuery<String> query = sqlQueryFactory.select((Expression<String>) QTimeSeriesHeads.timeSeriesHeads.timeSeriesHeadId)
					.from(QTimeSeriesHeads.timeSeriesHeads)
					.where(QueryBuilderUtils.jsonString(QTimeSeriesHeads.timeSeriesHeads.timeSeriesHeadJson, "owner").eq(owner));
			
			Stream<String> queryStream = querydslJdbcTemplate.queryForStream(query, (rs, num) -> {
				return rs.getString(ColumnMetadata.getName(QTimeSeriesHeads.timeSeriesHeads.timeSeriesHeadId));
			});
			
			// One update clause and one insert clause collect a batch entry per matching id and
			// are run together after the scan.
			SQLUpdateClause update = sqlQueryFactory.update(QTimeSeriesHeads.timeSeriesHeads);
			SQLInsertClause insertHistory = sqlQueryFactory.insert(QTimeSeriesHeadsHistory.timeSeriesHeadsHistory);
			// A mutable holder is needed because the lambda can only capture effectively final
			// locals; the batches run only when at least one id matched.
			AtomicBoolean hasAtLeastOneMatch = new AtomicBoolean(false);
			
			// Closing the stream closes the result set that queryForStream keeps open.
			try (queryStream) {
			queryStream.forEach(id -> {
				hasAtLeastOneMatch.set(true);
				
				// Uses the PostgreSQL jsonb minus operator to drop the "owner" key, so
				// {"owner":"a","x":1} becomes {"x":1}.
				update
					.set(Collections.singletonList(QTimeSeriesHeads.timeSeriesHeads.timeSeriesHeadJson), Collections.singletonList(
							Expressions.template(Object.class, "{0} - 'owner'", QTimeSeriesHeads.timeSeriesHeads.timeSeriesHeadJson)))
					.where(QTimeSeriesHeads.timeSeriesHeads.timeSeriesHeadId.eq(id))
					.addBatch();
				
				// Kept as a subquery rather than read now, so it is evaluated when the history
				// batch runs.
				SQLQuery<Object> getNewJson = sqlQueryFactory.select(QTimeSeriesHeads.timeSeriesHeads.timeSeriesHeadJson)
						.from(QTimeSeriesHeads.timeSeriesHeads)
						.where(QTimeSeriesHeads.timeSeriesHeads.timeSeriesHeadId.eq(id));
				
				HistoryRevision historyRevision;
				try {
					// forEach cannot throw a checked IOException, so it is wrapped here and
					// unwrapped again in the outer catch.
					historyRevision = historyDataService.createRevision(RevisionType.UPDATE, EntityType.TIME_SERIES_HEAD);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
				
				insertHistory
					.set(QTimeSeriesHeadsHistory.timeSeriesHeadsHistory.timeSeriesHeadJson, (Object) getNewJson)
					.set(QTimeSeriesHeadsHistory.timeSeriesHeadsHistory._revisionJson, QueryBuilderUtils.toJsonb(historyRevision))
					.addBatch();
			});
			}

			// The update batch runs before the history batch, so each history subquery reads the
			// JSON with the owner already removed.
			if(hasAtLeastOneMatch.get()) {
				querydslJdbcTemplate.batchUpdate(update);
				querydslJdbcTemplate.batchUpdate(insertHistory);
			}
		} catch(DataAccessException e) {
			logger.error("Cannot reach Daltetra Govern database", e);
			throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
		} catch (UncheckedIOException uncheckedIOException) {
			// Rethrows the original IOException from createRevision.
			throw uncheckedIOException.getCause();
		}
	}
	
	/**
	 * Turns one row into a TimeSeriesHead by parsing the JSON column, looked up by its column
	 * name. Both get and listTimeSeriesHeadStream use it.
	 */
	public static class TimeSeriesHeadRowMapper implements RowMapper<TimeSeriesHead> {
		@Override
		public TimeSeriesHead mapRow(ResultSet rs, int rowNum) throws SQLException {
			return JSON.parse(rs.getString(ColumnMetadata.getName(QTimeSeriesHeads.timeSeriesHeads.timeSeriesHeadJson)), TimeSeriesHead.class);
		}
	}

}
