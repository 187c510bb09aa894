/*
 * Reads artifact history from PostgreSQL through Querydsl. It covers four reads: a filtered,
 * paginated timeline of (history action, artifact) pairs; the full history rows of one action for
 * chosen artifacts; the distinct field labels across the blueprint versions an artifact has used;
 * and the artifact's last known enriched state. Each public method builds a query with the
 * inherited sqlQueryFactory and runs it through querydslJdbcTemplate with a row mapper. Database
 * access failures are logged, then rethrown as DataStoreIOException. The methods share only the
 * static alias constants, which must match what the row mappers read.
 */
package com.daltetra.gh.core.storage.sql.history;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.models.history.ActionType;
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
import com.daltetra.gh.core.storage.sql.model.QArtifactsHistory;
import com.daltetra.gh.core.storage.sql.model.QArtifactsTimelineAtAction;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionsHistory;
import com.daltetra.gh.core.storage.sql.model.QPartialArtifactGlobalTimeline;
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

/**
 * Spring-managed bean. Its query factory and JDBC template come from AbstractPostgreSQLClient, so
 * it keeps no per-call state of its own.
 */
@Service
public class HistorySearchDAO extends AbstractPostgreSQLClient implements IHistorySearchDAO {

    private final static DKULogger logger = DKULogger.getLogger("gh.storage.history");

    /**
     * Column-name prefixes handed to ArtifactFullHistoryActionRowMapper, which uses them to tell
     * the two halves of each row apart; the query selects whatever columns that mapper declares.
     */
    private final static String BEFORE_PREFIX = "before";
    private final static String AFTER_PREFIX = "after";
    /**
     * Output aliases of the field-history query, also passed to HistoryFieldRowMapper; renaming
     * one without the other breaks the mapping.
     */
    private final static String HISTORY_FIELD_FIELD_ID = "field_id";
    private final static String HISTORY_FIELD_LABELS = "labels";

    /**
     * Rows are ordered by action id descending, then artifact id ascending, so pages run from
     * newest action to oldest and are stable within an action. Each filter is added only when its
     * config value is set; a null value or an empty collection means "no restriction", never
     * "match nothing". Two cursors exist: lastActionId skips to strictly older actions, and
     * lastInnerArtifactId resumes inside a single action. For example, with actionId=42 and
     * lastInnerArtifactId="b", only rows of action 42 whose artifact id sorts after "b" are
     * returned.
     */
    @Override
    @GHReadonlyTransaction
    public Stream<ArtifactAndHistoryActionEntry> searchArtifactPartialHistoryActionStream(final ArtifactTimelineSearchConfig artifactTimelineSearchConfig, final TimelinePagination timelinePagination) throws IOException {

        // Only failures raised while building the query and opening the stream are translated
        // here; an exception thrown later, while the caller consumes the returned stream, happens
        // after this method has returned.
        try {

            // Create initial query
            final var queryWithStaticFilters = sqlQueryFactory.select(
                QPartialArtifactGlobalTimeline.partialArtifactGlobalTimeline.historyActionId,
                QPartialArtifactGlobalTimeline.partialArtifactGlobalTimeline.artifactId,
                QPartialArtifactGlobalTimeline.partialArtifactGlobalTimeline.foreignEntity
            ).from(QPartialArtifactGlobalTimeline.partialArtifactGlobalTimeline)
            .orderBy(
                QPartialArtifactGlobalTimeline.partialArtifactGlobalTimeline.historyActionId.desc(),
                QPartialArtifactGlobalTimeline.partialArtifactGlobalTimeline.artifactId.asc()
            );

            // A single-action filter; it is also the precondition for the inner-artifact cursor
            // checked below.
            final var actionId = artifactTimelineSearchConfig.actionId;
            if (actionId != null) {
                queryWithStaticFilters.where(QPartialArtifactGlobalTimeline.partialArtifactGlobalTimeline.historyActionId.eq(actionId));
            }

            // Paginate using ActionId
            if (timelinePagination.lastActionId != null) {
                // Strictly less-than because the order is descending: the next page starts at the
                // first action id smaller than the last one already seen.
                queryWithStaticFilters.where(QPartialArtifactGlobalTimeline.partialArtifactGlobalTimeline.historyActionId.lt(timelinePagination.lastActionId));
            }

            // ArtifactIds
            if (CollectionUtils.isNotEmpty(artifactTimelineSearchConfig.artifactIds)) {
                // Skipped for an empty list, since an empty IN list would otherwise exclude every
                // row.
                queryWithStaticFilters.where(QPartialArtifactGlobalTimeline.partialArtifactGlobalTimeline.artifactId.in(artifactTimelineSearchConfig.artifactIds));
            }

            // Dates
            if (artifactTimelineSearchConfig.actionBeforeDate != null) {
                // Both date bounds are exclusive and compare against the action's maximum revision
                // timestamp; the config holds epoch milliseconds, converted to UTC by ofTimestamp.
                queryWithStaticFilters.where(QPartialArtifactGlobalTimeline.partialArtifactGlobalTimeline.maxRevisionTimestamp.before(ofTimestamp(artifactTimelineSearchConfig.actionBeforeDate)));
            }

            if (artifactTimelineSearchConfig.actionAfterDate != null) {
                queryWithStaticFilters.where(QPartialArtifactGlobalTimeline.partialArtifactGlobalTimeline.maxRevisionTimestamp.after(ofTimestamp(artifactTimelineSearchConfig.actionAfterDate)));
            }

            // Action types
            if (CollectionUtils.isNotEmpty(artifactTimelineSearchConfig.actionTypes)) {
                // Action types are compared by enum name against the "type" key of the action
                // JSON, so the stored strings must equal ActionType constant names exactly.
                final var actionsAsStrings = artifactTimelineSearchConfig
                    .actionTypes
                    .stream()
                    .map(ActionType::name)
                    .collect(Collectors.toList());
                queryWithStaticFilters.where(QueryBuilderUtils.jsonString(QPartialArtifactGlobalTimeline.partialArtifactGlobalTimeline.historyActionJson, "type").in(actionsAsStrings));
            }

            // Users
            if (CollectionUtils.isNotEmpty(artifactTimelineSearchConfig.users)) {
                // Matched against the action's user column as-is, with no case folding.
                queryWithStaticFilters.where(QPartialArtifactGlobalTimeline.partialArtifactGlobalTimeline.historyActionUser.in(artifactTimelineSearchConfig.users));
            }

            // Blueprint Ids
            final var blueprintIds = artifactTimelineSearchConfig.blueprintIds;
            if (CollectionUtils.isNotEmpty(blueprintIds)) {
                // Name of the CTE that maps each artifact to its current blueprint id.
                final var artifactBlueprintIdsAlias = new PathBuilder<Tuple>(Tuple.class, "blueprint_id_subquery");

                SQLQuery<?> artifactBlueprintIdsQuery = sqlQueryFactory.select(
                    QArtifactsHistory.artifactsHistory.artifactId,
                    QArtifactsHistory.artifactsHistory.artifactBlueprintId
                ).from(QArtifactsHistory.artifactsHistory);

                // DISTINCT ON keeps the first row of each group in ORDER BY order and needs the
                // ORDER BY to start with the distinct key. Artifact id must therefore come first,
                // and the descending revision id then makes the highest revision the kept row.
                artifactBlueprintIdsQuery.orderBy(
                    QArtifactsHistory.artifactsHistory.artifactId.desc(),
                    QArtifactsHistory.artifactsHistory._revisionId.desc()
                );

                // Keep only the latest revision of each artifact
                artifactBlueprintIdsQuery = QueryBuilderUtils.distinctOn(artifactBlueprintIdsQuery, QArtifactsHistory.artifactsHistory.artifactId);

                // The blueprint condition sits in WHERE, so timeline rows with no history match
                // get a NULL blueprint id and drop out. Blueprint filtering therefore uses the
                // artifact's latest blueprint, not the one it had at the time of the action.
                queryWithStaticFilters
                    .with(artifactBlueprintIdsAlias, artifactBlueprintIdsQuery)
                    .leftJoin(artifactBlueprintIdsAlias)
                    .on(artifactBlueprintIdsAlias.get(QArtifactsHistory.artifactsHistory.artifactId).eq(QPartialArtifactGlobalTimeline.partialArtifactGlobalTimeline.artifactId))
                    .where(artifactBlueprintIdsAlias.get(QArtifactsHistory.artifactsHistory.artifactBlueprintId).in(blueprintIds));
            }

            // A blank cursor is treated like an absent one and takes the unpaginated branch.
            final var lastInnerArtifactId = timelinePagination.lastInnerArtifactId;
            if (StringUtils.isNotBlank(lastInnerArtifactId)) {
                // Row numbers are computed over the whole filtered set, ordered by artifact id
                // only. Without an actionId filter the same artifact id could appear under several
                // actions, and the cursor subquery would match more than one row.
                ValidatorUtils.validateThat(
                    actionId != null,
                    "Pagination on last inner artifactId cannot be set without filtering on actionId too"
                );

                // CTE names for the filtered query and for the same rows with their numbering.
                final var queryWithStaticFiltersAlias = new PathBuilder<Tuple>(Tuple.class, "base");
                final var queryWithRowNumbersAlias = new PathBuilder<Tuple>(Tuple.class, "rowNumber");

                // One alias both defines the row_number column and reads it back in the filter and
                // ORDER BY, so the three uses cannot drift apart.
                final var rowNumberAliasf = "row_number";

                // Rows strictly after the row whose artifact id equals lastInnerArtifactId are
                // kept. Rows are numbered in artifact id order. If the artifact id matches no row, the scalar subquery is
                // NULL and the comparison filters out every row. If it matches several rows, the
                // subquery raises an error.
                final SQLQuery<Tuple> queryWithRowNumbers = sqlQueryFactory
                    .query()
                    // Make the initial query a sub-query
                    .with(queryWithStaticFiltersAlias, queryWithStaticFilters)
                    // Add a row number to the sub-query
                    .with(
                        queryWithRowNumbersAlias,
                        SQLExpressions.select(
                            QueryBuilderUtils.all(queryWithStaticFiltersAlias),
                            Expressions.numberTemplate(Long.class, "row_number() over(order by {0})",
                                queryWithStaticFiltersAlias.get(QPartialArtifactGlobalTimeline.partialArtifactGlobalTimeline.artifactId)
                            ).as(rowNumberAliasf)
                        ).from(queryWithStaticFiltersAlias)
                    )
                    .select(QueryBuilderUtils.all(queryWithRowNumbersAlias))
                    .from(queryWithRowNumbersAlias)
                    .where(queryWithRowNumbersAlias
                        .getComparable(rowNumberAliasf, Long.class)
                        .gt(
                            SQLExpressions.select(
                                queryWithRowNumbersAlias.getComparable(rowNumberAliasf, Long.class)
                            ).from(queryWithRowNumbersAlias)
                            .where(queryWithRowNumbersAlias
                                .get(QPartialArtifactGlobalTimeline.partialArtifactGlobalTimeline.artifactId)
                                .eq(timelinePagination.lastInnerArtifactId)
                            )
                        )
                    )
                    .orderBy(queryWithRowNumbersAlias.getComparable(rowNumberAliasf, Long.class).asc());

                // Map Query results
                return querydslJdbcTemplate.queryForStream(
                    queryWithRowNumbers,
                    new ArtifactPartialHistoryActionRowMapper()
                );
            } else {

                // Map Query results without pagination based on last inner artifact id
                return querydslJdbcTemplate.queryForStream(
                    queryWithStaticFilters,
                    new ArtifactPartialHistoryActionRowMapper()
                );
            }
        } catch (DataAccessException e) {
            // Logged and wrapped so callers see a single checked storage exception for any Spring
            // data-access failure.
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * The mapper both declares the selected columns and reads them back, which keeps query and
     * mapping in step. The rows come from a set-returning database function parameterised by the
     * action id and the artifact id list.
     */
    @Override
    @GHReadonlyTransaction
    public Stream<ArtifactFullHistoryAction> listArtifactsHistoryOfAction(
        final long actionId,
        final List<String> artifactIds
    ) throws IOException {
        try {
            final var artifactFullHistoryActionRowMapper = new ArtifactFullHistoryActionRowMapper(
                AFTER_PREFIX,
                BEFORE_PREFIX
            );

            // The function is called with the list as given; this method applies no ordering of
            // its own.
            final SQLQuery<Tuple> query = sqlQueryFactory.select(artifactFullHistoryActionRowMapper.columns)
                .from(QArtifactsTimelineAtAction.asFunctionExpression(
                    actionId,
                    artifactIds)
                );

            return querydslJdbcTemplate
                .queryForStream(
                    query,
                    artifactFullHistoryActionRowMapper
                );
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * For every revision of the artifact, joins the blueprint version it referenced, expands that
     * version's fieldDefinitions JSON object into one row per key, and groups by blueprint id,
     * version id and field key. Revisions that share a blueprint version collapse into one group:
     * if three revisions used version v1, which defines field "a" labelled "A", the result holds a
     * single row (blueprint, v1, "a", ["A"]).
     */
    @Override
    @GHReadonlyTransaction
    public Stream<HistoryField> getHistoryFieldsStream(
        final String artifactId
    ) throws IOException {
        try {
            // Column carrying each field definition's JSON value, from which "label" is read.
            final String aliasName = "field_definition";
            // One path name serves two roles: inside the subquery it aliases the expanded JSON
            // set, whose "key" and "value" columns are read, and in the outer query it aliases the
            // subquery itself.
            final var fieldDefinitionPath = new PathBuilder<>(Object.class, "field_definitions");

            // Load the field definitions of each blueprint version as rows
            final var concatenatedBlueprintVersionsQuery = SQLExpressions.select(
                QBlueprintVersionsHistory.blueprintVersionsHistory.blueprintVersionBlueprintId,
                QBlueprintVersionsHistory.blueprintVersionsHistory.blueprintVersionVersionId,
                fieldDefinitionPath
                    .get("key")
                    .as(HISTORY_FIELD_FIELD_ID),
                fieldDefinitionPath
                    .get("value")
                    .as(aliasName)
            ).from(
                QBlueprintVersionsHistory.blueprintVersionsHistory,
                QueryBuilderUtils.jsonEach(
                    QueryBuilderUtils.jsonObjectDefaultEmpty(
                        QBlueprintVersionsHistory.blueprintVersionsHistory.blueprintVersionJson,
                        "fieldDefinitions"
                    )
                )
                    .as(fieldDefinitionPath)
            );

            // Unnest and concat blueprint versions' field definitions
            final var query = SQLExpressions.select(
                // Copy the blueprint id and blueprint version id of the field definition
                fieldDefinitionPath
                    .get(ColumnMetadata.getName(QBlueprintVersionsHistory.blueprintVersionsHistory.blueprintVersionBlueprintId)),
                fieldDefinitionPath
                    .get(ColumnMetadata.getName(QBlueprintVersionsHistory.blueprintVersionsHistory.blueprintVersionVersionId)),
                fieldDefinitionPath
                    .get(HISTORY_FIELD_FIELD_ID),
                // Aggregate all Field Definitions' label in a JSON array of unique strings
                QueryBuilderUtils.jsonAgg(
                    QueryBuilderUtils.jsonString(fieldDefinitionPath.get(aliasName), "label"),
                    null,
                    true
                ).as(HISTORY_FIELD_LABELS)
            )
                .from(QArtifactsHistory.artifactsHistory)
                .join(concatenatedBlueprintVersionsQuery, fieldDefinitionPath)
                .on(
                    QArtifactsHistory.artifactsHistory.artifactBlueprintId.eq(
                        fieldDefinitionPath
                            .get(ColumnMetadata.getName(QBlueprintVersionsHistory.blueprintVersionsHistory.blueprintVersionBlueprintId))
                    ).and(
                        QArtifactsHistory.artifactsHistory.artifactVersionId.eq(
                            fieldDefinitionPath
                                .get(ColumnMetadata.getName(QBlueprintVersionsHistory.blueprintVersionsHistory.blueprintVersionVersionId))
                        )
                    )
                )
                .where(QArtifactsHistory.artifactsHistory.artifactId.eq(artifactId))
                .groupBy(
                    fieldDefinitionPath
                        .get(ColumnMetadata.getName(QBlueprintVersionsHistory.blueprintVersionsHistory.blueprintVersionBlueprintId)),
                    fieldDefinitionPath
                        .get(ColumnMetadata.getName(QBlueprintVersionsHistory.blueprintVersionsHistory.blueprintVersionVersionId)),
                    fieldDefinitionPath
                        .get(HISTORY_FIELD_FIELD_ID)
                );

            // The mapper is given the same alias constants used in the SELECT list above.
            return querydslJdbcTemplate.queryForStream(
                query,
                new HistoryFieldRowMapper(
                    HISTORY_FIELD_FIELD_ID,
                    HISTORY_FIELD_LABELS
                )
            );
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Works in two steps. A one-row subquery finds the artifact's newest revision timestamp and
     * whether that revision was a DELETE. The enriched-artifact function is then evaluated at that
     * timestamp, shifted by -1 when the revision was a deletion and by 0 otherwise, so a deleted
     * artifact comes back as its state just before the delete.
     */
    @Override
    @GHReadonlyTransaction
    public EnrichedArtifactWithoutPermissions getLastKnownEnrichedArtifact(
        final String artifactId
    ) throws IOException {
        try {

            // Compute timestamp of latest Revision of the Artifact (only one row is expected).
            final String revTypeDeleteAlias = "rev_type_delete";
            // Only the newest revision matters; if several revisions share the newest timestamp,
            // SQL leaves open which of them is chosen.
            final var lastTimestamp = sqlQueryFactory
                .select(
                    QArtifactsHistory.artifactsHistory._revisionTimestamp,
                    QueryBuilderUtils.jsonString(QArtifactsHistory.artifactsHistory._revisionJson, "operation")
                        .eq(RevisionType.DELETE.toString())
                        .as(revTypeDeleteAlias)
                ).from(QArtifactsHistory.artifactsHistory)
                .where(QArtifactsHistory.artifactsHistory.artifactId.eq(artifactId))
                .orderBy(QArtifactsHistory.artifactsHistory._revisionTimestamp.desc())
                .limit(1);

            // Combine the above result with the enriched Artifact at that timestamp
            final var lastTimestampAlias = new PathBuilder<OffsetDateTime>(OffsetDateTime.class, "last_timestamp");
            // As elsewhere, the mapper supplies both the selected columns and their decoding.
            final var rowMapper = new EnrichedArtifactWithoutPermissionsAtTimestampRowMapper();
            // The function call in FROM reads columns of the preceding subquery, which PostgreSQL
            // allows for function calls in FROM. An artifact with no revisions yields an empty
            // subquery and therefore no row.
            final var query = sqlQueryFactory.select(rowMapper.columns)
                .from(
                    lastTimestamp.as(lastTimestampAlias),
                    QArtifactsAtTimestamp.asFunctionExpression(
                        QueryBuilderUtils.extractTimestampFromPath(
                            lastTimestampAlias.get(QArtifactsHistory.artifactsHistory._revisionTimestamp),
                            // If the last revision is a deletion, shift the timestamp back by one
                            Expressions.numberTemplate(Long.class, "CASE WHEN {0} THEN {1s} ELSE {2s} END",
                                lastTimestampAlias.get(revTypeDeleteAlias), -1, 0
                            )
                        ),
                        Lists.newArrayList(artifactId)
                    )
                )
                .limit(1);

            // No row means the artifact never existed. This catch must come before the
            // DataAccessException one because IncorrectResultSizeDataAccessException is a subclass
            // of it; with the order reversed, a missing artifact would be reported as a database
            // failure.
            return querydslJdbcTemplate.queryForObject(query, rowMapper);
        } catch (IncorrectResultSizeDataAccessException e) {
            // query did not return a value
            throw new NotFoundException("Item has never existed: "  + artifactId);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Interprets the value as epoch milliseconds in UTC; for example 86400000 becomes
     * 1970-01-02T00:00Z.
     */
    private OffsetDateTime ofTimestamp(final long timestamp) {
        return OffsetDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneOffset.UTC);
    }
}
