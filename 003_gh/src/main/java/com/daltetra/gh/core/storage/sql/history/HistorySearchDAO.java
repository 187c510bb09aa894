/*
 * Builds Querydsl queries over the artifact and blueprint history tables and history table
 * functions, and runs them through querydslJdbcTemplate. Three methods return lazy streams whose
 * rows are turned into objects by row mappers, and one method returns a single object. Every
 * method runs under the read-only transaction annotation and wraps DataAccessException into
 * DataStoreIOException after logging it. Only errors raised while the query is built and started
 * are caught here; errors raised later, while a caller reads a stream, do not pass through these
 * try blocks.
 */
package com.daltetra.gh.core.storage.sql.history;

import static com.daltetra.gh.core.storage.sql.model.QArtifactsHistory.artifactsHistory;
import static com.daltetra.gh.core.storage.sql.model.QBlueprintVersionsHistory.blueprintVersionsHistory;
import static com.daltetra.gh.core.storage.sql.model.QPartialArtifactGlobalTimeline.partialArtifactGlobalTimeline;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.models.history.HistoryField;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.models.history.artifact.ArtifactAndHistoryActionEntry;
import com.daltetra.gh.core.models.history.artifact.ArtifactFullHistoryAction;
import com.daltetra.gh.core.models.history.timeline.ArtifactTimelineSearchConfig;
import com.daltetra.gh.core.models.history.timeline.TimelinePagination;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.storage.history.IHistorySearchDAO;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.daltetra.gh.core.storage.sql.model.QArtifactsAtTimestamp;
import com.daltetra.gh.core.storage.sql.model.QArtifactsTimelineAtAction;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.google.common.collect.Lists;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.PathBuilder;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.stereotype.Service;

@Service
public class HistorySearchDAO extends AbstractPostgreSQLClient implements IHistorySearchDAO {

	private static final DKULogger logger = DKULogger.getLogger("gh.storage.history");

	/**
	 * These prefixes and aliases name columns in the generated SQL and are also passed to the row
	 * mappers, so both sides must use the same strings.
	 */
	private static final String BEFORE_PREFIX = "before";
	private static final String AFTER_PREFIX = "after";
	private static final String HISTORY_FIELD_FIELD_ID = "field_id";
	private static final String HISTORY_FIELD_LABELS = "labels";

	/**
	 * Rows come newest action first, then by artifact id. Keyset pagination continues from the
	 * last action seen, and an optional inner cursor continues within a single action.
	 */
	@Override
	@GHReadonlyTransaction
	public Stream<ArtifactAndHistoryActionEntry> searchArtifactPartialHistoryActionStream(
			ArtifactTimelineSearchConfig artifactTimelineSearchConfig, TimelinePagination timelinePagination) throws IOException {
		try {
			SQLQuery<?> sq = sqlQueryFactory
					.select(partialArtifactGlobalTimeline.historyActionId, partialArtifactGlobalTimeline.artifactId,
							partialArtifactGlobalTimeline.foreignEntity)
					.from(partialArtifactGlobalTimeline)
					.orderBy(partialArtifactGlobalTimeline.historyActionId.desc(), partialArtifactGlobalTimeline.artifactId.asc());
			Long targetActionId = artifactTimelineSearchConfig.actionId;
			if (targetActionId != null) {
				sq = sq.where(partialArtifactGlobalTimeline.historyActionId.eq(targetActionId));
			}
			// The order is by descending action id, so the next page takes strictly smaller ids;
			// lastActionId 100 yields action 99 and lower.
			if (timelinePagination.lastActionId != null) {
				sq = sq.where(partialArtifactGlobalTimeline.historyActionId.lt(timelinePagination.lastActionId));
			}
			if (CollectionUtils.isNotEmpty(artifactTimelineSearchConfig.artifactIds)) {
				sq = sq.where(
						partialArtifactGlobalTimeline.artifactId.in(artifactTimelineSearchConfig.artifactIds));
			}
			// The dates are epoch milliseconds, converted to UTC by ofTimestamp before they are
			// compared with the latest revision timestamp of the action.
			if (artifactTimelineSearchConfig.actionBeforeDate != null) {
				sq = sq.where(partialArtifactGlobalTimeline.maxRevisionTimestamp.before(this.ofTimestamp(artifactTimelineSearchConfig.actionBeforeDate)));
			}
			if (artifactTimelineSearchConfig.actionAfterDate != null) {
				sq = sq.where(partialArtifactGlobalTimeline.maxRevisionTimestamp.after(this.ofTimestamp(artifactTimelineSearchConfig.actionAfterDate)));
			}
			if (CollectionUtils.isNotEmpty(artifactTimelineSearchConfig.actionTypes)) {
				// Action types are compared by enum name against the "type" key of the action
				// JSON.
				List<String> actionsAsStrings = artifactTimelineSearchConfig.actionTypes.stream().map(action -> action.name()).collect(Collectors.toList());
				sq = sq.where(QueryBuilderUtils.jsonString(partialArtifactGlobalTimeline.historyActionJson, "type")
						.in(actionsAsStrings));
			}
			if (CollectionUtils.isNotEmpty(artifactTimelineSearchConfig.users)) {
				sq = sq.where(partialArtifactGlobalTimeline.historyActionUser.in(artifactTimelineSearchConfig.users));
			}
			List<String> blueprintIds = artifactTimelineSearchConfig.blueprintIds;
			if (CollectionUtils.isNotEmpty(blueprintIds)) {
				// Latest blueprint id of each artifact
				PathBuilder<Tuple> blueprintIdSq = new PathBuilder<>(Tuple.class, "blueprint_id_subquery");
				// Per artifact id, distinctOn keeps the first row of that order, which is the
				// highest revision id, so the filter uses only the blueprint the artifact has now,
				// not any earlier one.
				SQLQuery<?> latestArtifactIdBlueprintId = QueryBuilderUtils.distinctOn(
						sqlQueryFactory
								.select(artifactsHistory.artifactId, artifactsHistory.artifactBlueprintId)
								.from(artifactsHistory)
								.orderBy(artifactsHistory.artifactId.desc(), artifactsHistory._revisionId.desc()),
						artifactsHistory.artifactId);
				// The join is written as a left join, but the where clause on the joined blueprint
				// id drops every timeline row without a matching latest blueprint.
				sq = sq.with(blueprintIdSq, latestArtifactIdBlueprintId).leftJoin(blueprintIdSq)
						.on(blueprintIdSq.get(artifactsHistory.artifactId)
								.eq(partialArtifactGlobalTimeline.artifactId))
						.where(blueprintIdSq.get(artifactsHistory.artifactBlueprintId).in(blueprintIds));
			}
			// Inner pagination inside a single action: rows are numbered and only those after the
			// row of the last artifact id are kept. Rows are numbered in artifact id order, within
			// the one action id this is limited to. If the last artifact id is not found, the
			// subquery gives NULL and no rows match.
			if (StringUtils.isNotBlank(timelinePagination.lastInnerArtifactId)) {
				// Row numbers are counted over the whole filtered query, so they can only stand
				// for a cursor when that query covers a single action.
				ValidatorUtils.validateThat(targetActionId != null,
						"Pagination on last inner artifactId cannot be set without filtering on actionId too");
				PathBuilder<Tuple> sqPath = new PathBuilder<>(Tuple.class, "base");
				PathBuilder<Tuple> rnPath = new PathBuilder<>(Tuple.class, "rowNumber");
				String rnColumn = "row_number";
				// The query built so far becomes the CTE "base", and a second CTE numbers its
				// rows. For artifacts a, b, c and d with last inner id "b", the numbers are 1 to
				// 4, "b" is 2, and only c and d are returned.
				sq = sqlQueryFactory.query()
						.with(sqPath, sq)
						.with(rnPath, SQLExpressions
								.select(QueryBuilderUtils.allStar(sqPath), Expressions.numberTemplate(Long.class,
										"row_number() over(order by {0})", sqPath.get(partialArtifactGlobalTimeline.artifactId))
											.as(rnColumn))
								.from(sqPath))
						.select(QueryBuilderUtils.allStar(rnPath))
						.from(rnPath)
						.where(rnPath.getComparable(rnColumn, Long.class).gt(SQLExpressions
								.select(rnPath.getComparable(rnColumn, Long.class)).from(rnPath)
								.where(rnPath.get(partialArtifactGlobalTimeline.artifactId)
										.eq(timelinePagination.lastInnerArtifactId))))
						.orderBy(rnPath.getComparable(rnColumn, Long.class).asc());
			}
			// The mapper reads the three selected columns, and the same column names are present
			// when the query is wrapped for inner pagination, because allStar keeps every column
			// of the wrapped query.
			return querydslJdbcTemplate.queryForStream(sq, new ArtifactPartialHistoryActionRowMapper());
		} catch (DataAccessException e) {
			logger.error("Cannot reach Daltetra Govern database", e);
			throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
		}
	}

	@Override
	@GHReadonlyTransaction
	public Stream<ArtifactFullHistoryAction> listArtifactsHistoryOfAction(long historyActionId, List<String> artifactIds) throws IOException {
		try {
			// One mapper instance provides both the selected columns and the row mapping, which
			// keeps the column list and the read logic in step; the after and before prefixes tell
			// apart the two states of each artifact.
			ArtifactFullHistoryActionRowMapper artifactFullHistoryActionRowMapper = new ArtifactFullHistoryActionRowMapper(AFTER_PREFIX, BEFORE_PREFIX);
			SQLQuery<Tuple> sq = sqlQueryFactory
					.select(artifactFullHistoryActionRowMapper.columns)
					.from(QArtifactsTimelineAtAction.asFunctionExpression(historyActionId, artifactIds));
			return querydslJdbcTemplate.queryForStream(sq, artifactFullHistoryActionRowMapper);
		} catch (DataAccessException e) {
			logger.error("Cannot reach Daltetra Govern database", e);
			throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
		}
	}

	/**
	 * Yields one row per field definition for each blueprint version the artifact has been on in
	 * its history, with the labels that field carried.
	 */
	@Override
	@GHReadonlyTransaction
	public Stream<HistoryField> getHistoryFieldsStream(String artifactId) throws IOException {
		try {
			String fieldDefinitionAlias = "field_definition";
			PathBuilder<Object> fieldDefinitionPath = new PathBuilder<>(Object.class, "field_definitions");
			// Expands the fieldDefinitions JSON object of each blueprint version into one row per
			// key, with the key as the field id and the value as the whole definition.
			SQLQuery<Tuple> fieldDefinitionsSq = SQLExpressions
					.select(blueprintVersionsHistory.blueprintVersionBlueprintId,
							blueprintVersionsHistory.blueprintVersionVersionId,
							fieldDefinitionPath.get("key").as(HISTORY_FIELD_FIELD_ID),
							fieldDefinitionPath.get("value").as(fieldDefinitionAlias))
					.from(blueprintVersionsHistory,
							QueryBuilderUtils
									.jsonEach(QueryBuilderUtils.jsonObjectDefaultEmpty(
											blueprintVersionsHistory.blueprintVersionJson, "fieldDefinitions"))
									.as(fieldDefinitionPath));

			// Joins each history revision of the artifact to the field rows of the exact blueprint
			// and version it used. Rows are then grouped by blueprint, version and field, and the
			// "label" strings of each group are aggregated into the labels column.
			SQLQuery<Tuple> sq = SQLExpressions
					.select(fieldDefinitionPath.get(ColumnMetadata.getName(blueprintVersionsHistory.blueprintVersionBlueprintId)),
							fieldDefinitionPath.get(ColumnMetadata.getName(blueprintVersionsHistory.blueprintVersionVersionId)),
							fieldDefinitionPath.get(HISTORY_FIELD_FIELD_ID),
							QueryBuilderUtils.jsonAgg(
									QueryBuilderUtils.jsonString(fieldDefinitionPath.get(fieldDefinitionAlias), "label"),
									null, true)
								.as(HISTORY_FIELD_LABELS))
					.from(artifactsHistory)
					.join(fieldDefinitionsSq, fieldDefinitionPath)
							.on(artifactsHistory.artifactBlueprintId
									.eq(fieldDefinitionPath.get(
											ColumnMetadata.getName(blueprintVersionsHistory.blueprintVersionBlueprintId)))
									.and(artifactsHistory.artifactVersionId.eq(fieldDefinitionPath
											.get(ColumnMetadata.getName(blueprintVersionsHistory.blueprintVersionVersionId)))))
					.where(artifactsHistory.artifactId.eq(artifactId))
					.groupBy(fieldDefinitionPath.get(
							ColumnMetadata.getName(blueprintVersionsHistory.blueprintVersionBlueprintId)),
							fieldDefinitionPath.get(
									ColumnMetadata.getName(blueprintVersionsHistory.blueprintVersionVersionId)),
							fieldDefinitionPath.get(HISTORY_FIELD_FIELD_ID));

			return querydslJdbcTemplate.queryForStream(sq, new HistoryFieldRowMapper(HISTORY_FIELD_FIELD_ID, HISTORY_FIELD_LABELS));
		} catch (DataAccessException e) {
			logger.error("Cannot reach Daltetra Govern database", e);
			throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
		}
	}

	/**
	 * Finds the artifact's latest revision, then reads the artifact snapshot at that moment, or
	 * just before it when the latest revision is a delete, so a deleted artifact is still returned
	 * with its last content.
	 */
	@Override
	@GHReadonlyTransaction
	public EnrichedArtifactWithoutPermissions getLastKnownEnrichedArtifact(String artifactId) throws IOException {
		try {

			// Whether the last revision is a DELETE operation
			String revisionTypeDELETEAlias = "rev_type_delete";
			// Gives at most one row: the newest revision timestamp and a flag for whether that
			// revision's operation is DELETE.
			SQLQuery<Tuple> lastRevisionTimestamp = sqlQueryFactory
					.select(artifactsHistory._revisionTimestamp, // Revision timestamp for target artifactId
							QueryBuilderUtils.jsonString(artifactsHistory._revisionJson, "operation").eq(RevisionType.DELETE.toString())
									.as(revisionTypeDELETEAlias)) // Is deleted
					.from(artifactsHistory)
					.where(artifactsHistory.artifactId.eq(artifactId))  // Target artifact id
					.orderBy(artifactsHistory._revisionTimestamp.desc())// Order by last get first
					.limit(1);
			PathBuilder<OffsetDateTime> lastRevisionTimestampPath = new PathBuilder<>(OffsetDateTime.class, "last_timestamp"); // This is the date of the last revision
			EnrichedArtifactWithoutPermissionsAtTimestampRowMapper rowMapper = new EnrichedArtifactWithoutPermissionsAtTimestampRowMapper();
			// Cross joins the one-row subquery with the snapshot function, so an artifact with no
			// history gives no row at all. The CASE picks an offset of -1 for a delete and 0
			// otherwise, which is applied to the extracted timestamp so the snapshot taken is the
			// one before the delete.
			SQLQuery<Tuple> enrichedArtifactWithoutPermissionsAtRevisionTimestampSq = sqlQueryFactory
					.select(rowMapper.columns)
					.from(
							lastRevisionTimestamp.as(lastRevisionTimestampPath),  // Last revision timestamp from history for target artifact
							QArtifactsAtTimestamp.asFunctionExpression(
									QueryBuilderUtils.extractTimestampFromPath(lastRevisionTimestampPath.get(artifactsHistory._revisionTimestamp), // Extract the timestamp from the revision history
											Expressions.numberTemplate(Long.class,
													"CASE WHEN {0} THEN {1s} ELSE {2s} END", // On a DELETE revision, look just before its timestamp
													lastRevisionTimestampPath.get(revisionTypeDELETEAlias),
													-1,
													0 // Keep the same epoch
											)
									),
									Lists.newArrayList(artifactId) // At the end we perform a search for the snapshot
							)
					)
					.limit(1);

			// queryForObject needs exactly one row, and zero rows raise
			// EmptyResultDataAccessException, a subclass of
			// IncorrectResultSizeDataAccessException.
			return querydslJdbcTemplate.queryForObject(enrichedArtifactWithoutPermissionsAtRevisionTimestampSq, rowMapper);

		} catch (IncorrectResultSizeDataAccessException e) {
			// This catch must come before the broader DataAccessException catch; an empty result,
			// which means no revision at all or no snapshot at that timestamp, becomes a not-found
			// error here instead of a storage error.
			throw new NotFoundException("Item has never existed: " + artifactId);
		} catch (DataAccessException e) {
			logger.error("Cannot reach Daltetra Govern database", e);
			throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
		}
	}

	/**
	 * Converts epoch milliseconds to a UTC date-time; 1000 becomes 1970-01-01T00:00:01Z.
	 */
	private OffsetDateTime ofTimestamp(long timestamp) {
		return OffsetDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneOffset.UTC);
	}
}
