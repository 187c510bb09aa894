/*
 * Persists signoffs through the generic item-based SQL DAO, identifying each by artifact id plus
 * workflow step id, and adds signoff-specific locking, deletion and search queries. The listing
 * and search methods start from buildBaseSelectQuery, which joins each signoff to its artifact and
 * to its matching signoff configuration; the injected EnrichedSignoffRowMapper turns those rows
 * into EnrichedSignoff objects. Search layers status and archive filters, a
 * newest-statusDate-first order and row_number based paging after a given signoff. A separate
 * query picks approved recurring signoffs on ongoing steps whose next occurrence date has passed.
 * The query methods log DataAccessException and rethrow it as DataStoreIOException.
 */
package com.daltetra.gh.core.storage.sql.signoff;

import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.allStar;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.castColumnToString;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.castToDate;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.castToInt;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.jsonObject;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.jsonString;
import static com.querydsl.core.types.dsl.Expressions.constant;
import static com.querydsl.core.types.dsl.Expressions.stringTemplate;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss_gh.api.models.governance_status.ValidationStatus;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.artifacts.ArtifactWorkflowStep;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.signoff.EnrichedSignoff;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.models.signoff.SignoffId;
import com.daltetra.gh.core.models.signoff.SignoffIdAndBPVId;
import com.daltetra.gh.core.models.signoff.search.SignoffPagination;
import com.daltetra.gh.core.models.signoff.search.SignoffSearchConfig;
import com.daltetra.gh.core.storage.signoff.ISignoffDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.model.QArtifacts;
import com.daltetra.gh.core.storage.sql.model.QSignoffConfigurations;
import com.daltetra.gh.core.storage.sql.model.QSignoffs;
import com.daltetra.gh.core.storage.sql.model.QSignoffsHistory;
import com.daltetra.gh.core.utils.DateUtils;
import com.querydsl.core.BooleanBuilder;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.DateTemplate;
import com.querydsl.core.types.dsl.DateTimeExpression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.PathBuilder;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLDeleteClause;

import java.io.IOException;
import java.sql.Date;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.stereotype.Repository;

/**
 * Keys are SignoffId values; items are stored as Signoff and read back as EnrichedSignoff.
 */
@Repository
public class SignoffDAO extends AbstractItemBasedDAO<SignoffId, Signoff, EnrichedSignoff> implements ISignoffDAO {
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.artifact-signoffs");

    /**
     * Returned by getRowMapper and also used directly by the custom list and search queries, which
     * feed it rows built from buildBaseSelectQuery.
     */
    @Autowired
    private EnrichedSignoffRowMapper enrichedSignoffRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.SIGNOFF;
    }

    @Override
    protected RowMapper<EnrichedSignoff> getRowMapper() {
        return enrichedSignoffRowMapper;
    }

    @Override
    protected SignoffId getId(final Signoff item) {
        return item.signoffId;
    }

    // ITEM TABLE

    @Override
    protected RelationalPathBase<?> getItemTablePath() {
        return QSignoffs.signoffs;
    }

    @Override
    protected SimplePath<Object> getItemTableJsonColumnPath() {
        return QSignoffs.signoffs.signoffJson;
    }

    @Override
    protected Predicate getIdCondition(SignoffId signoffId) {
        // Both parts of the key must match, so signoff (artifact A, step S) never matches another
        // step of the same artifact.
        return QSignoffs.signoffs.signoffArtifactId.eq(signoffId.artifactId).and(QSignoffs.signoffs.signoffStepId.eq(signoffId.stepId));
    }

    // HISTORY TABLE

    @Override
    protected RelationalPathBase<?> getHistoryTablePath() {
        return QSignoffsHistory.signoffsHistory;
    }

    @Override
    protected SimplePath<Object> getHistoryRevisionColumnPath() {
        return QSignoffsHistory.signoffsHistory._revisionJson;
    }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() {
        return QSignoffsHistory.signoffsHistory.signoffJson;
    }

    // CUSTOM METHODS

    @Override
    public void lockByArtifact(String artifactId) throws DataStoreIOException {
        try {
            // FOR UPDATE row-locks every signoff of the artifact until the surrounding transaction
            // ends, and selecting a constant avoids reading any data. If the artifact has no
            // signoffs, nothing is locked.
            SQLQuery<?> query = sqlQueryFactory.select(Expressions.constant(1))
                .from(QSignoffs.signoffs)
                .where(QSignoffs.signoffs.signoffArtifactId.eq(artifactId))
                .forUpdate();
            // The returned list is discarded; the call runs only to take the locks.
            querydslJdbcTemplate.queryForList(query);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public List<EnrichedSignoff> listByArtifact(String artifactId) throws DataStoreIOException {
        try {
            // Because the configuration join is a left join, signoffs without a configuration row
            // are still listed.
            SQLQuery<Tuple> query = buildBaseSelectQuery()
                .where(QSignoffs.signoffs.signoffArtifactId.eq(artifactId));
            return querydslJdbcTemplate.query(query, enrichedSignoffRowMapper);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public void deleteByArtifact(String artifactId) throws IOException {
        // Removes every signoff row of the artifact; no DataAccessException handling happens in
        // this method itself.
        batchDelete(sqlQueryFactory.delete(getItemTablePath())
            .where(QSignoffs.signoffs.signoffArtifactId.eq(artifactId)));
    }

    @Override
    public void deleteAllButSteps(final BlueprintVersionId blueprintVersionId,
                                  final List<String> existingStepIds) throws IOException {
        // Filters on the blueprint and version columns stored on the signoff row, so no artifact
        // join is needed. Signoffs whose step id appears in existingStepIds survive.
        SQLDeleteClause where = sqlQueryFactory.delete(getItemTablePath())
            .where(QSignoffs.signoffs.signoffBlueprintId.eq(blueprintVersionId.blueprintId)
                .and(QSignoffs.signoffs.signoffVersionId.eq(blueprintVersionId.versionId))
                .and(QSignoffs.signoffs.signoffStepId.notIn(existingStepIds)));
        batchDelete(where);
    }

    @Override
    public List<EnrichedSignoff> listByJsonContainingJsonToken(String token) throws DataStoreIOException {
        try {
            // The JSON column is cast to text, and wrapping the token in double quotes matches it
            // only as a whole JSON string, key or value. For example, token abc matches "abc" but
            // not "abcd".
            SQLQuery<Tuple> query = buildBaseSelectQuery()
                .where(castColumnToString(QSignoffs.signoffs.signoffJson).contains(String.format("\"%s\"", token)));
            return querydslJdbcTemplate.query(query, enrichedSignoffRowMapper);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public List<SignoffIdAndBPVId> findScheduledSignoffsToReset() throws DataStoreIOException {
        try {
            SQLQuery<?> query = buildSelectSignoffIdToResetQuery();
            // Reads the four selected columns by their SQL names, taken from the same Querydsl
            // paths that buildSelectSignoffIdToResetQuery selects, so both sides name the columns
            // the same way.
            return querydslJdbcTemplate.query(query, (rs, rowNum) -> SignoffIdAndBPVId.build(
                BlueprintVersionId.build(
                    rs.getString(ColumnMetadata.getName(QArtifacts.artifacts.artifactBlueprintId)),
                    rs.getString(ColumnMetadata.getName(QArtifacts.artifacts.artifactVersionId))
                ),
                rs.getString(ColumnMetadata.getName(QSignoffs.signoffs.signoffArtifactId)),
                rs.getString(ColumnMetadata.getName(QSignoffs.signoffs.signoffStepId))
            ));
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public boolean isSignoffScheduledToReset(SignoffId signoffId) throws DataStoreIOException {
        try {
            // Replaces the four-column select list with the constant 1 and narrows the query to
            // this signoff. The result is therefore non-empty exactly when the signoff meets every
            // reset condition.
            SQLQuery<?> query = buildSelectSignoffIdToResetQuery()
                .select(Expressions.constant(1))
                .where(getIdCondition(signoffId));
            // The constant is read as a String only to have a row mapper; just the emptiness of
            // the list matters.
            return !querydslJdbcTemplate.query(query, new SingleColumnRowMapper<>(String.class)).isEmpty();
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public Stream<EnrichedSignoff> searchSignoffsStream(SignoffSearchConfig signoffSearchConfig,
                                                        SignoffPagination signoffPagination) throws DataStoreIOException {
        try {
            SQLQuery<?> query = buildSelectQueryWithPagination(signoffSearchConfig, signoffPagination);
            // Errors raised while building or starting the query are translated here; the returned
            // stream is consumed by the caller outside this try.
            return querydslJdbcTemplate.queryForStream(query, enrichedSignoffRowMapper);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    protected SQLQuery<Tuple> buildBaseSelectQuery() {
        // Selects the configuration JSON, the signoff JSON, both key columns and the artifact's
        // blueprint and version ids. The inner join drops signoffs with no artifact row. The left
        // join matches a configuration on blueprint, version and step, leaving its JSON null when
        // none exists.
        return sqlQueryFactory.select(
                QSignoffConfigurations.signoffConfigurations.signoffConfigurationJson,
                QSignoffs.signoffs.signoffJson, QSignoffs.signoffs.signoffArtifactId, QSignoffs.signoffs.signoffStepId,
                QArtifacts.artifacts.artifactBlueprintId, QArtifacts.artifacts.artifactVersionId
            )
            .from(QSignoffs.signoffs)
            .join(QArtifacts.artifacts).on(QSignoffs.signoffs.signoffArtifactId.eq((QArtifacts.artifacts.artifactId)))
            .leftJoin(QSignoffConfigurations.signoffConfigurations).on(
                QSignoffConfigurations.signoffConfigurations.signoffConfigurationBlueprintId.eq(QArtifacts.artifacts.artifactBlueprintId)
                    .and(QSignoffConfigurations.signoffConfigurations.signoffConfigurationVersionId.eq(QArtifacts.artifacts.artifactVersionId))
                    .and(QSignoffs.signoffs.signoffStepId.eq(QSignoffConfigurations.signoffConfigurations.signoffConfigurationStepId))
            );
    }

    private SQLQuery<?> buildSelectQueryWithPagination(SignoffSearchConfig signoffSearchConfig,
                                                       SignoffPagination signoffPagination) {
        SQLQuery<?> sqlQuery = buildBaseSelectQuery();

        // A null or empty status list applies no status filter. Otherwise the statuses are ORed,
        // so statuses X and Y give status = 'X' OR status = 'Y'.
        if (!CollectionUtils.isEmpty(signoffSearchConfig.signoffStatuses)) {
            BooleanBuilder booleanBuilder = new BooleanBuilder();
            signoffSearchConfig.signoffStatuses.forEach(status -> booleanBuilder.or(
                jsonString(QSignoffs.signoffs.signoffJson, "status").eq(status.toString())));
            // Each where call is ANDed with the earlier ones, so the status group and the archive
            // filter combine.
            sqlQuery.where(booleanBuilder);
        }
        if (!signoffSearchConfig.includeArchivedArtifacts) {
            // Archived artifacts are excluded unless requested, by requiring the text at
            // status.archived in the artifact JSON to equal false.
            sqlQuery.where(jsonString(QArtifacts.artifacts.artifactJson, "status", "archived").eq("false"));
        }

        // statusDate is read as JSON text and exposed as an OffsetDateTime so it can be ordered.
        // Artifact id, then step id, break ties, and since together they identify a signoff, rows
        // with equal dates keep a fixed order.
        DateTimeExpression<OffsetDateTime> exprDateTime = Expressions.dateTimeTemplate(
            OffsetDateTime.class, "{0}", jsonString(QSignoffs.signoffs.signoffJson, "statusDate"));
        sqlQuery.orderBy(exprDateTime.desc(), QSignoffs.signoffs.signoffArtifactId.asc(), QSignoffs.signoffs.signoffStepId.asc());

        // When a last signoff is given, the ordered query becomes CTE base, and CTE rowNumber
        // numbers its rows with the same ordering. Only rows numbered above the last signoff's
        // number are returned, in that order; if the last signoff sits at row 20, rows 21, 22 and
        // so on follow.
        if (signoffPagination.lastSignoffId != null) {
            final SQLQuery<?> baseQuery = sqlQuery;
            final PathBuilder<Tuple> baseQueryPath = new PathBuilder<>(Tuple.class, "base");
            final PathBuilder<Tuple> rowNumberPath = new PathBuilder<>(Tuple.class, "rowNumber");
            final String rowNumberColumn = "row_number";
            final SignoffId lastSignoffId = signoffPagination.lastSignoffId;
            // statusDate must be re-read from the base CTE's signoff JSON column, addressed by its
            // SQL name, because the original table is not visible outside the CTE.
            final DateTimeExpression<OffsetDateTime> baseDateTime = Expressions.dateTimeTemplate(
                OffsetDateTime.class, "{0}", jsonString(
                    baseQueryPath.getSimple(ColumnMetadata.getName(QSignoffs.signoffs.signoffJson), Object.class), "statusDate"));

            // If the last signoff is not among the base rows, the scalar subquery yields no value,
            // the comparison is null and no rows are returned.
            sqlQuery = sqlQueryFactory.query()
                // First with.
                .with(baseQueryPath, baseQuery)
                // Second with.
                .with(rowNumberPath,
                    SQLExpressions.select(
                            allStar(baseQueryPath),
                            Expressions.numberTemplate(Long.class, "row_number() over(order by {0} desc, {1} asc, {2} asc)",
                                baseDateTime,
                                baseQueryPath.getString(ColumnMetadata.getName(QSignoffs.signoffs.signoffArtifactId)),
                                baseQueryPath.getString(ColumnMetadata.getName(QSignoffs.signoffs.signoffStepId))).as(rowNumberColumn)
                        )
                        .from(baseQueryPath)
                )
                // Query.
                .select(allStar(rowNumberPath))
                .from(rowNumberPath)
                .where(rowNumberPath.getComparable(rowNumberColumn, Long.class)
                    .gt(
                        SQLExpressions.select(rowNumberPath.getComparable(rowNumberColumn, Long.class))
                            .from(rowNumberPath)
                            .where(
                                rowNumberPath.getString("signoff_artifact_id").eq(lastSignoffId.artifactId)
                                    .and(rowNumberPath.getString("signoff_step_id").eq(lastSignoffId.stepId))
                            )
                    ))
                .orderBy(rowNumberPath.getComparable(rowNumberColumn, Long.class).asc());
        }

        // Without a last signoff this is the ordered base query, so results start from the newest
        // signoff.
        return sqlQuery;
    }

    private SQLQuery<?> buildSelectSignoffIdToResetQuery() {
        // The next occurrence is the statusDate day plus make_interval(years, months, weeks,
        // days), with each part taken from the recurrence configuration. For example, parts 0, 3,
        // 0 and 10 add three months and ten days.
        DateTemplate<Date> nextOccurrenceExpr = Expressions.dateTemplate(
            Date.class, "{0s} + {1s}",
            castToDate(jsonString(QSignoffs.signoffs.signoffJson, "statusDate")),
            Expressions.stringTemplate("make_interval({0s}, {1s}, {2s}, {3s})",
                castToInt(jsonObject(QSignoffs.signoffs.signoffJson, "configuration", "recurrenceConfiguration", "years")),
                castToInt(jsonObject(QSignoffs.signoffs.signoffJson, "configuration", "recurrenceConfiguration", "months")),
                castToInt(jsonObject(QSignoffs.signoffs.signoffJson, "configuration", "recurrenceConfiguration", "weeks")),
                castToInt(jsonObject(QSignoffs.signoffs.signoffJson, "configuration", "recurrenceConfiguration", "days"))
            )
        );

        // All four where conditions are ANDed. The ongoing check looks up the signoff's step id as
        // a key under workflow.steps in the artifact JSON. Today's date comes from DateUtils.now()
        // in the application and is bound as a constant; because of goe, the signoff is due from
        // the next occurrence day itself onward.
        return sqlQueryFactory
            .select(QArtifacts.artifacts.artifactBlueprintId, QArtifacts.artifacts.artifactVersionId,
                QSignoffs.signoffs.signoffArtifactId, QSignoffs.signoffs.signoffStepId)
            .from(QSignoffs.signoffs)
            .join(QArtifacts.artifacts).on(QArtifacts.artifacts.artifactId.eq(QSignoffs.signoffs.signoffArtifactId))
            .where(
                // Workflow step of the signoff is ongoing.
                stringTemplate("({0} -> 'workflow' -> 'steps' -> {1} ->> 'status')",
                    QArtifacts.artifacts.artifactJson, QSignoffs.signoffs.signoffStepId).eq(ArtifactWorkflowStep.StepStatus.ONGOING.name()),
                // Signoff status is approved.
                jsonString(QSignoffs.signoffs.signoffJson, "status").eq(ValidationStatus.APPROVED.name()),
                // Recurrence is activated.
                jsonString(QSignoffs.signoffs.signoffJson, "configuration", "recurrenceConfiguration", "activated").eq("true"),
                // Next occurrence date has been reached.
                castToDate(constant(DateUtils.now())).goe(nextOccurrenceExpr)
            );
    }
}
