/*
 * Answers history and timeline queries against PostgreSQL history tables, using Querydsl to build
 * the SQL and a JDBC template to stream mapped rows. The public timeline method wraps the private
 * limited query in a supplier. That supplier fetches batches of up to 100 actions and resumes each
 * new batch below the last action id it handed out, so callers see one lazy stream. The other
 * methods read all artifact changes of one action, the field labels of an artifact's blueprint
 * versions, and an artifact's last known state. Each method logs Spring DataAccessException
 * failures and rethrows them as DataStoreIOException.
 */
package com.daltetra.gh.core.storage.sql.history;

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
import com.daltetra.gh.core.storage.sql.model.QAllActionChanges;
import com.daltetra.gh.core.storage.sql.model.QArtifactsAtTimestamp;
import com.daltetra.gh.core.storage.sql.model.QArtifactsHistory;
import com.daltetra.gh.core.storage.sql.model.QArtifactsTimelineAtAction;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionsHistory;
import com.daltetra.gh.core.storage.sql.model.QHistoryActions;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.google.common.collect.Lists;
import com.querydsl.core.JoinFlag;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.PathBuilder;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.stereotype.Service;

import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.jsonAgg;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.jsonEach;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.jsonObjectDefaultEmpty;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.jsonString;

@Service
public class HistorySearchDAO extends AbstractPostgreSQLClient implements IHistorySearchDAO {

    private static final DKULogger logger = DKULogger.getLogger("gh.storage.history");

    /**
     * Column prefixes handed to ArtifactFullHistoryActionRowMapper, which uses them to tell the
     * after-state columns from the before-state columns of each row.
     */
    private static final String BEFORE_PREFIX = "before";
    private static final String AFTER_PREFIX = "after";
    /**
     * Aliases used both in the SQL of getHistoryFieldsStream and by HistoryFieldRowMapper, so the
     * mapper reads exactly the column names the query produces.
     */
    private static final String HISTORY_FIELD_FIELD_ID = "field_id";
    private static final String HISTORY_FIELD_LABELS = "labels";

    /**
     * Returns a lazy stream that runs one limited query per batch as it is consumed and ends at
     * the first empty batch. The caller must close it, because onClose is what releases the batch
     * stream still open.
     */
    @Override
    @GHReadonlyTransaction
    public Stream<ArtifactAndHistoryActionEntry> searchArtifactPartialHistoryActionStream(ArtifactTimelineSearchConfig artifactTimelineSearchConfig, TimelinePagination timelinePagination) throws IOException {

        // Holds at most one open batch stream at a time, together with its iterator. get() reads
        // from that iterator and refills it when it runs dry.
        class PaginationSupplier implements Supplier<ArtifactAndHistoryActionEntry> {
            private Iterator<ArtifactAndHistoryActionEntry> currentBatchIterator = null;
            private Stream<ArtifactAndHistoryActionEntry> currentBatchStream = null;

            private boolean isExhausted = false;
            /**
             * A value of -1 means nothing has been read yet, so the first batch uses the caller's
             * pagination unchanged.
             */
            private Long lastActionId = -1L;

            @Override
            public ArtifactAndHistoryActionEntry get() {

                // Once exhausted, get() keeps returning null, and takeWhile treats null as the end
                // of the stream.
                if (isExhausted) {
                    return null;
                }

                // A new batch is fetched on the first call and whenever the current batch is
                // drained.
                if (currentBatchIterator == null || !currentBatchIterator.hasNext()) {
                    try {
                        if (!fetchNextBatch()) {
                            isExhausted = true;
                            return null;
                        }
                    } catch (IOException e) {
                        // Supplier.get cannot throw a checked IOException, so it is wrapped in an
                        // unchecked one for the stream pipeline.
                        throw new UncheckedIOException(e);
                    }

                }
                ArtifactAndHistoryActionEntry item = currentBatchIterator.next();
                // Records the action id of the last item handed out. For example, if a batch ends
                // on action 500, the next batch adds historyActionId < 500. Each batch holds whole
                // actions, because the limit applies to actions before they are joined to
                // artifacts.
                if (item != null) {
                    lastActionId = item.actionId;
                }
                return item;
            }

            private boolean fetchNextBatch() throws IOException {
                // The previous result stream is closed before another query is opened, so only one
                // is open at a time.
                closeCurrentBatch();

                TimelinePagination currPagination;
                // Only lastActionId is replaced. The caller's lastInnerArtifactId, pageSize and
                // maxEntriesPerAction are carried into every later batch.
                if (lastActionId > -1) {
                    currPagination = new TimelinePagination(lastActionId, timelinePagination.lastInnerArtifactId, timelinePagination.pageSize, timelinePagination.maxEntriesPerAction);
                } else {
                    currPagination = timelinePagination;
                }

                Stream<ArtifactAndHistoryActionEntry> nextStream = searchArtifactPartialHistoryActionLimited(artifactTimelineSearchConfig, currPagination);
                Iterator<ArtifactAndHistoryActionEntry> iter = nextStream.iterator();
                // hasNext is used to probe the batch. An empty batch is closed at once and
                // reported as the end of the data.
                if (iter.hasNext()) {
                    currentBatchIterator = iter;
                    currentBatchStream = nextStream;
                    return true;
                } else {
                    nextStream.close();
                    return false;
                }
            }

            private void closeCurrentBatch() {
                if (currentBatchStream != null) {
                    currentBatchStream.close();
                }
                currentBatchStream = null;
                currentBatchIterator = null;
            }

            /**
             * Invoked through onClose. It marks the supplier exhausted so that any later get()
             * returns null instead of running another query.
             */
            private void close() {
                isExhausted = true;
                closeCurrentBatch();
            }
        }

        PaginationSupplier paginationSupplier = new PaginationSupplier();
        // takeWhile stops at the first null. A null entry inside a batch would also end the
        // stream, although such an entry is not recorded as lastActionId.
        return Stream.generate(paginationSupplier)
                .takeWhile(Objects::nonNull)
                .onClose(paginationSupplier::close);
    }

    /**
     * Builds one SQL statement. It optionally declares filter CTEs, picks the 100 newest matching
     * actions, and cross-joins each action laterally with one aggregated row per artifact it
     * changed.
     */
    private Stream<ArtifactAndHistoryActionEntry> searchArtifactPartialHistoryActionLimited(ArtifactTimelineSearchConfig artifactTimelineSearchConfig, TimelinePagination timelinePagination) throws IOException {
        try {
            QAllActionChanges qAllActionChangesCte = QAllActionChanges.allActionChanges;
            QAllActionChanges qFilteredChangesCte = new QAllActionChanges("FILTERED_CHANGES");
            // SELECTED_ARTIFACT_IDS has no generated table class, so a PathBuilder names the CTE
            // by alias only.
            PathBuilder<Tuple> artifactIdByBlueprintPath = new PathBuilder<>(Tuple.class, "SELECTED_ARTIFACT_IDS"); // no existing table

            boolean hasArtifactId = CollectionUtils.isNotEmpty(artifactTimelineSearchConfig.artifactIds);
            boolean hasBlueprintId = CollectionUtils.isNotEmpty(artifactTimelineSearchConfig.blueprintIds);
            SQLQuery<?> selectedArtifactIdByBlueprintCte = null;
            // Turns the blueprint filter into the set of artifact ids that had one of those
            // blueprints in any recorded revision, not only their latest one.
            if (hasBlueprintId) {
                selectedArtifactIdByBlueprintCte = sqlQueryFactory.selectDistinct(QArtifactsHistory.artifactsHistory.artifactId)
                    .from(QArtifactsHistory.artifactsHistory)
                    .where(QArtifactsHistory.artifactsHistory.artifactBlueprintId.in(artifactTimelineSearchConfig.blueprintIds));
            }

            // When a filter is set, per-action details come from the filtered CTE, so only
            // matching artifacts are listed under each action.
            QAllActionChanges detailsSource = hasArtifactId || hasBlueprintId ? qFilteredChangesCte : qAllActionChangesCte;

            // This is the action subquery. Each batch is capped at 100 actions, newest first,
            // whatever the page size.
            SQLQuery<?> historyActions = sqlQueryFactory
                    .select(QHistoryActions.historyActions.historyActionId, QHistoryActions.historyActions.historyActionTimestamp, QHistoryActions.historyActions.historyActionUser, QHistoryActions.historyActions.historyActionJson)
                    .from(QHistoryActions.historyActions)
                    .orderBy(QHistoryActions.historyActions.historyActionTimestamp.desc())
                    .limit(100);

            SQLQuery<?> filteredChangesCte = null;
            // If both filters are set, a change must match the artifact id list AND belong to an
            // artifact in the blueprint set, because both the where clause and the inner join are
            // applied.
            if (hasArtifactId || hasBlueprintId) {
                filteredChangesCte = sqlQueryFactory
                        .select(qAllActionChangesCte.all())
                        .from(qAllActionChangesCte);
                if (hasArtifactId) {
                    filteredChangesCte.where(qAllActionChangesCte.artifactId.in(artifactTimelineSearchConfig.artifactIds));
                }
                if (hasBlueprintId) {
                    filteredChangesCte.innerJoin(artifactIdByBlueprintPath)
                        .on(artifactIdByBlueprintPath.get(QArtifactsHistory.artifactsHistory.artifactId).eq(qAllActionChangesCte.artifactId));
                }

                // The exists filter keeps only actions that changed at least one filtered artifact,
                // and lists each such action once before the limit is applied.
                historyActions.where(SQLExpressions.selectOne()
                        .from(qFilteredChangesCte)
                        .where(qFilteredChangesCte._revisionActionId.eq(QHistoryActions.historyActions.historyActionId))
                        .exists());

            }
            // Both date bounds are strict and are given in epoch milliseconds, which ofTimestamp
            // converts to UTC.
            if (artifactTimelineSearchConfig.actionBeforeDate != null) {
                historyActions = historyActions.where(QHistoryActions.historyActions.historyActionTimestamp.before(ofTimestamp(artifactTimelineSearchConfig.actionBeforeDate)));
            }
            if (artifactTimelineSearchConfig.actionAfterDate != null) {
                historyActions = historyActions.where(QHistoryActions.historyActions.historyActionTimestamp.after(ofTimestamp(artifactTimelineSearchConfig.actionAfterDate)));
            }

            // Matches the "type" field of the action JSON against the enum constant names.
            if (CollectionUtils.isNotEmpty(artifactTimelineSearchConfig.actionTypes)) {
                List<String> actionsAsStrings = artifactTimelineSearchConfig.actionTypes
                        .stream()
                        .map(Enum::name)
                        .collect(Collectors.toList());
                historyActions = historyActions.where(jsonString(QHistoryActions.historyActions.historyActionJson,"type").in(actionsAsStrings));
            }

            if (CollectionUtils.isNotEmpty(artifactTimelineSearchConfig.users)) {
                historyActions = historyActions.where(QHistoryActions.historyActions.historyActionUser.in(artifactTimelineSearchConfig.users));
            }


            // Filtering on actionId reduces the subquery to that single action. The inner artifact
            // pagination below depends on this.
            Long actionId = artifactTimelineSearchConfig.actionId;
            if (actionId != null) {
                historyActions = historyActions.where(QHistoryActions.historyActions.historyActionId.eq(actionId));
            }

            // Keyset pagination: only action ids strictly lower than the last one seen are
            // selected.
            if (timelinePagination.lastActionId != null) {
                historyActions = historyActions.where(QHistoryActions.historyActions.historyActionId.lt(timelinePagination.lastActionId));
            }

            // This alias names the action subquery in the FROM clause. The details subquery refers
            // to it to correlate by action id.
            PathBuilder<Object> sourcePath = new PathBuilder<>(Object.class, "last_actions");

            // Produces one row per artifact changed by the current action, with that artifact's
            // earliest and latest revision timestamps and the maximum foreign entity.
            SQLQuery<Tuple> details = sqlQueryFactory
                            .select(detailsSource.artifactId,
                                    detailsSource._revisionTimestamp.min().as("MIN_REVISION_TIMESTAMP"),
                                    detailsSource._revisionTimestamp.max().as("MAX_REVISION_TIMESTAMP"),
                                    detailsSource.foreignEntity.max().as("FOREIGN_ENTITY"))
                    .from(detailsSource)
                    .where(sourcePath.get(QHistoryActions.historyActions.historyActionId).eq(detailsSource._revisionActionId))
                    .groupBy(detailsSource.artifactId);
            PathBuilder<Object> detailsPath = new PathBuilder<>(Object.class, "details");

            // CTEs are attached only when a filter is set. The blueprint CTE is declared first
            // because the filtered-changes CTE joins it.
            SQLQuery<?> mainQuery = sqlQueryFactory.query();
            if (hasArtifactId || hasBlueprintId) {
                if (hasBlueprintId) {
                    mainQuery.with(artifactIdByBlueprintPath, selectedArtifactIdByBlueprintCte);
                }
                mainQuery.with(qFilteredChangesCte, filteredChangesCte);
            }

            // The LATERAL and CROSS flags render CROSS JOIN LATERAL, which lets the details
            // subquery see each action row. Rows are ordered by action timestamp descending, then
            // by the artifact's latest revision, then by artifact id, which gives the artifact
            // order used for inner pagination.
            SQLQuery<Tuple> query = mainQuery
                    .select(sourcePath.get(QHistoryActions.historyActions.historyActionId), detailsPath.get(detailsSource.artifactId), detailsPath.get(detailsSource.foreignEntity))
                    .from(historyActions, sourcePath)
                    .join(details, detailsPath)
                        .addJoinFlag(" LATERAL ", JoinFlag.Position.BEFORE_TARGET)
                        .addJoinFlag(" CROSS ", JoinFlag.Position.START)
                    .orderBy(sourcePath.get(QHistoryActions.historyActions.historyActionTimestamp).desc(), detailsPath.getDateTime("MAX_REVISION_TIMESTAMP", OffsetDateTime.class).desc(), detailsPath.get(detailsSource.artifactId).desc());
            // Inner pagination within one action returns only the rows that come after the row of
            // the given artifact id.
            if (StringUtils.isNotBlank(timelinePagination.lastInnerArtifactId)) {
                // ValidatorUtils rejects a lastInnerArtifactId that is set without an actionId
                // filter.
                ValidatorUtils.validateThat( actionId!= null, "Pagination on last inner artifactId cannot be set without filtering on actionId too");

                PathBuilder<Tuple> baseQueryPath = new PathBuilder<>(Tuple.class, "base"); // no existing table
                PathBuilder<Tuple> rowNumberPath = new PathBuilder<>(Tuple.class, "rowNumber"); // no existing table
                String rowNumberColumn = "row_number";
                // row_number() over() numbers the rows of the base query. For example, if the
                // given artifact sits on row 3, rows 4 onward are returned. If the artifact is not
                // in the result, the scalar subquery yields NULL, the comparison is never true,
                // and no rows come back.
                SQLQuery<Object> paginatedQuery = sqlQueryFactory.query()
                        .with(baseQueryPath, query)
                        .with(rowNumberPath, SQLExpressions.select(QueryBuilderUtils.allStar(baseQueryPath), Expressions.numberTemplate(Long.class, "row_number() over()").as(rowNumberColumn))
                                .from(baseQueryPath))
                        .select(QueryBuilderUtils.allStar(rowNumberPath))
                        .from(rowNumberPath)
                        .where(rowNumberPath.getComparable(rowNumberColumn, Long.class).gt(
                                SQLExpressions.select(rowNumberPath.getComparable(rowNumberColumn, Long.class))
                                        .from(rowNumberPath)
                                        .where(rowNumberPath.get(detailsSource.artifactId).eq(timelinePagination.lastInnerArtifactId))));
                return querydslJdbcTemplate.queryForStream(paginatedQuery, new ArtifactPartialHistoryActionRowMapper());
            }

            return querydslJdbcTemplate.queryForStream(query, new ArtifactPartialHistoryActionRowMapper());

        } catch (DataAccessException e) {
            // Any Spring data access failure is logged and rethrown as the checked
            // DataStoreIOException declared through IOException.
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    @GHReadonlyTransaction
    public Stream<ArtifactFullHistoryAction> listArtifactsHistoryOfAction(long actionId, List<String> artifactIds) throws IOException {
        try {
            // The after and before prefixes are passed in this order to match the mapper's
            // constructor parameters.
            ArtifactFullHistoryActionRowMapper rowMapper = new ArtifactFullHistoryActionRowMapper(AFTER_PREFIX, BEFORE_PREFIX);
            // Reads the mapper's columns from a set-returning SQL function that takes the action
            // id and the artifact ids.
            SQLQuery<?> query = sqlQueryFactory.select(rowMapper.columns)
                    .from(QArtifactsTimelineAtAction.asFunctionExpression(actionId, artifactIds));
            // select(columns) is typed as SQLQuery<?>, so the query is cast to the Tuple query
            // that queryForStream expects.
            return querydslJdbcTemplate.queryForStream((SQLQuery<Tuple>) query, rowMapper);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    @GHReadonlyTransaction
    public Stream<HistoryField> getHistoryFieldsStream(String artifactId) throws IOException {
        try {
            // Groups the artifact's history rows by blueprint and version, which yields each
            // distinct blueprint version the artifact has used.
            SQLQuery<?> artifactQuery = sqlQueryFactory.from(QArtifactsHistory.artifactsHistory)
                    .where(QArtifactsHistory.artifactsHistory.artifactId.eq(artifactId))
                    .groupBy(QArtifactsHistory.artifactsHistory.artifactBlueprintId, QArtifactsHistory.artifactsHistory.artifactVersionId);

            // Alias for the rows produced by json_each. Each row is one key/value entry of the
            // fieldDefinitions object in a blueprint version's JSON.
            PathBuilder<Object> fieldDefinitionPath = new PathBuilder<>(Object.class, "field_definitions");
            // Yields one row per blueprint version and field key, with that field's labels
            // aggregated into a JSON array. Only the blueprint versions whose (blueprint, version)
            // pair appears in the artifact's history are included.
            SQLQuery<Tuple> fieldQuery = sqlQueryFactory.select(QBlueprintVersionsHistory.blueprintVersionsHistory.blueprintVersionBlueprintId,
                            QBlueprintVersionsHistory.blueprintVersionsHistory.blueprintVersionVersionId,
                            fieldDefinitionPath.get("key").as(HISTORY_FIELD_FIELD_ID),
                            jsonAgg(jsonString(fieldDefinitionPath.get("value"), "label"), null, true).as(HISTORY_FIELD_LABELS))
                    .from(QBlueprintVersionsHistory.blueprintVersionsHistory, jsonEach(jsonObjectDefaultEmpty(QBlueprintVersionsHistory.blueprintVersionsHistory.blueprintVersionJson, "fieldDefinitions")).as(fieldDefinitionPath))
                    .where(Expressions.list(QBlueprintVersionsHistory.blueprintVersionsHistory.blueprintVersionBlueprintId, QBlueprintVersionsHistory.blueprintVersionsHistory.blueprintVersionVersionId)
                            .in(artifactQuery.select(QArtifactsHistory.artifactsHistory.artifactBlueprintId, QArtifactsHistory.artifactsHistory.artifactVersionId)))
                    .groupBy(QBlueprintVersionsHistory.blueprintVersionsHistory.blueprintVersionBlueprintId,
                            QBlueprintVersionsHistory.blueprintVersionsHistory.blueprintVersionVersionId,
                            fieldDefinitionPath.get("key"));
            return querydslJdbcTemplate.queryForStream(fieldQuery, new HistoryFieldRowMapper(HISTORY_FIELD_FIELD_ID, HISTORY_FIELD_LABELS));
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    @GHReadonlyTransaction
    public EnrichedArtifactWithoutPermissions getLastKnownEnrichedArtifact(String artifactId) throws IOException {
        try {
            // Alias for a boolean column that is true when the artifact's latest revision has
            // operation DELETE.
            String revisionTypeDeleteAlias = "rev_type_delete";
            // Picks only the artifact's most recent revision by timestamp, together with the
            // delete flag.
            SQLQuery<Tuple> lastTimestamp = sqlQueryFactory.select(QArtifactsHistory.artifactsHistory._revisionTimestamp,
                            jsonString(QArtifactsHistory.artifactsHistory._revisionJson, "operation")
                                    .eq(RevisionType.DELETE.toString())
                                    .as(revisionTypeDeleteAlias))
                    .from(QArtifactsHistory.artifactsHistory)
                    .where(QArtifactsHistory.artifactsHistory.artifactId.eq(artifactId))
                    .orderBy(QArtifactsHistory.artifactsHistory._revisionTimestamp.desc())
                    .limit(1);
            PathBuilder<OffsetDateTime> lastTimestampPath = new PathBuilder<>(OffsetDateTime.class, "last_timestamp");
            EnrichedArtifactWithoutPermissionsAtTimestampRowMapper rowMapper = new EnrichedArtifactWithoutPermissionsAtTimestampRowMapper();
            // The CASE expression yields -1 when the latest revision is a delete and 0 otherwise.
            // That value is passed with the latest timestamp to extractTimestampFromPath, and the
            // result decides the moment at which the artifact state is read.
            SQLQuery<Tuple> lastKnownArtifactQuery = sqlQueryFactory.select(rowMapper.columns)
                    .from(lastTimestamp.as(lastTimestampPath),
                            QArtifactsAtTimestamp.asFunctionExpression(
                                    QueryBuilderUtils.extractTimestampFromPath(lastTimestampPath.get(QArtifactsHistory.artifactsHistory._revisionTimestamp), Expressions.numberTemplate(Long.class, "CASE WHEN {0} THEN {1s} ELSE {2s} END",
                                            lastTimestampPath.get(revisionTypeDeleteAlias),-1,0 )
                                    ), Lists.newArrayList(artifactId)))
                    .limit(1);
            // A result-size error, such as no row for an artifact that never appeared in history,
            // is caught below and turned into NotFoundException.
            return querydslJdbcTemplate.queryForObject(lastKnownArtifactQuery, rowMapper);
        } catch (IncorrectResultSizeDataAccessException e) {
            throw new NotFoundException("Item has never existed: " + artifactId);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Converts epoch milliseconds to a UTC OffsetDateTime. For example, 0 becomes
     * 1970-01-01T00:00Z.
     */
    private OffsetDateTime ofTimestamp(long timestamp) {
        return OffsetDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneOffset.UTC);
    }

}
