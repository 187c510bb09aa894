/*
 * Stores signoffs in SQL, keyed by artifact id plus step id, by filling in the sql* hooks of
 * AbstractItemBasedDAO and adding queries scoped to an artifact, a blueprint version or a
 * recurrence schedule. Each signoff row holds its state as one JSON column. Every read that
 * returns EnrichedSignoff uses one joined select (signoff, its artifact, and the matching
 * configuration) and the injected EnrichedSignoffRowMapper. Each public query method logs a Spring
 * DataAccessException and rethrows it as DataStoreIOException.
 */
package com.daltetra.gh.core.storage.sql.signoff;

import static com.daltetra.gh.core.models.EntityType.SIGNOFF;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.castColumnToString;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.castToDate;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.castToInt;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.jsonObject;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.jsonString;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.toJsonb;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.toJsonbAsExpression;
import static com.querydsl.core.types.dsl.Expressions.constant;
import static com.querydsl.sql.ColumnMetadata.getName;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.signoff.EnrichedSignoff;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.models.signoff.SignoffId;
import com.daltetra.gh.core.models.signoff.SignoffIdAndBPVId;
import com.daltetra.gh.core.storage.signoff.ISignoffDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.model.QArtifacts;
import com.daltetra.gh.core.storage.sql.model.QSignoffConfigurations;
import com.daltetra.gh.core.storage.sql.model.QSignoffs;
import com.daltetra.gh.core.storage.sql.model.QSignoffsHistory;
import com.daltetra.gh.core.utils.DateUtils;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.DateTemplate;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLInsertClause;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.sql.Date;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class SignoffDAO extends AbstractItemBasedDAO<SignoffId, Signoff, EnrichedSignoff> implements ISignoffDAO {

    private static final DKULogger logger = DKULogger.getLogger("gh.storage.artifact-signoffs");

    /**
     * Used by every read that returns EnrichedSignoff; it reads only the two JSON columns of
     * buildSelectQuery.
     */
    @Autowired
    private EnrichedSignoffRowMapper enrichedSignoffRowMapper;

    @Override
    protected EntityType getEntityType() {
        return SIGNOFF;
    }

    @Override
    protected SignoffId getId(Signoff item) {
        return item.signoffId;
    }

    @Override
    protected boolean sqlExists(SignoffId id) {
        // Selects a constant 1 for the composite key, so the only thing that matters is whether
        // any row comes back.
        SQLQuery<Integer> query = sqlQueryFactory.select(Expressions.constant(1)).from(QSignoffs.signoffs).where(buildWhereCond(id));
        // The constant is read through a String mapper; only the emptiness of the list is checked,
        // never the value.
        return !querydslJdbcTemplate.query(query, new SingleColumnRowMapper<>(String.class)).isEmpty();
    }

    @Override
    protected void sqlLock(SignoffId id) {
        // SELECT ... FOR UPDATE row-locks the matching signoff. The fetched rows are thrown away,
        // and the lock lasts only as long as the enclosing transaction.
        SQLQuery<?> query = sqlQueryFactory.select(Expressions.constant(1)).from(QSignoffs.signoffs)
            .where(buildWhereCond(id)).forUpdate();
        querydslJdbcTemplate.queryForList(query);
    }

    @Override
    protected int sqlCreate(Signoff item) {
        // Only the JSON column is written. Nothing here sets signoffArtifactId, signoffStepId or
        // the blueprint and version columns that other queries filter on.
        SQLInsertClause insert = sqlQueryFactory.insert(QSignoffs.signoffs)
            .columns(QSignoffs.signoffs.signoffJson)
            .values(toJsonbAsExpression(item));

        return querydslJdbcTemplate.update(insert);
    }

    @Override
    protected int sqlCreateRevision(SignoffId id, HistoryRevision revision) {

        // Subquery over the stored row, so the history entry copies what is in the table at call
        // time, not an in-memory item.
        SQLQuery<Object> selectData = sqlQueryFactory
            .select(QSignoffs.signoffs.signoffJson)
            .from(QSignoffs.signoffs)
            .where(buildWhereCond(id));

        // One insert stores both the revision metadata and the copied signoff JSON, without a
        // round trip to read the row first.
        SQLInsertClause insert = sqlQueryFactory.insert(QSignoffsHistory.signoffsHistory)
            .set(QSignoffsHistory.signoffsHistory._revisionJson, toJsonb(revision))
            .set(QSignoffsHistory.signoffsHistory.signoffJson, selectData);

        return querydslJdbcTemplate.update(insert);
    }

    @Override
    protected int sqlSave(Signoff item) {
        // The whole JSON document is replaced. The row is found by the item's own signoffId, so
        // changing that id on the item targets a different row instead of renaming this one.
        SQLUpdateClause query = sqlQueryFactory.update(QSignoffs.signoffs)
                .set(QSignoffs.signoffs.signoffJson, toJsonb(item))
                .where(buildWhereCond(item));
        return querydslJdbcTemplate.update(query);
    }

    @Override
    protected int sqlDelete(SignoffId id) {
        // Returns the affected row count, which is 0 when no signoff has this key.
        SQLDeleteClause query = sqlQueryFactory.delete(QSignoffs.signoffs)
                .where(buildWhereCond(id));
        return querydslJdbcTemplate.update(query);
    }

    @Override
    protected EnrichedSignoff sqlGet(SignoffId id) {
        // Reuses the joined select so the returned signoff carries its configuration.
        SQLQuery<Tuple> query = buildSelectQuery().where(buildWhereCond(id));
        return querydslJdbcTemplate.queryForObject(query, enrichedSignoffRowMapper);
    }

    @Override
    protected Stream<EnrichedSignoff> sqlListStream() {
        // Because the select inner-joins artifacts, a signoff whose artifact row is missing never
        // appears in this stream.
        return querydslJdbcTemplate.queryForStream(buildSelectQuery(), enrichedSignoffRowMapper);
    }

    @Override
    public void lockByArtifact(String artifactId) throws DataStoreIOException {
        try {
            // Locks the signoff rows of every step of the artifact in one statement. If the
            // artifact has no signoffs, nothing is locked and no error is raised.
            SQLQuery<?> query = sqlQueryFactory.select(Expressions.constant(1)).from(QSignoffs.signoffs)
                .where(QSignoffs.signoffs.signoffArtifactId.eq(artifactId)).forUpdate();
            querydslJdbcTemplate.queryForList(query);
        } catch (DataAccessException e) {
            // Spring's DataAccessException is logged and wrapped in the store's own checked
            // exception; the same pattern repeats in each public query below.
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public List<EnrichedSignoff> listByArtifact(String artifactId) throws DataStoreIOException {
        try {
            // Uses the same joined select, so only signoffs whose artifact row exists are
            // returned.
            SQLQuery<Tuple> query = buildSelectQuery().where(QSignoffs.signoffs.signoffArtifactId.eq(artifactId));
            return querydslJdbcTemplate.query(query, enrichedSignoffRowMapper);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public Stream<EnrichedSignoff> listForNonExistingSteps(BlueprintVersionId blueprintVersionId, List<String> existingStepIds) throws DataStoreIOException {
        try {
            // Keeps the signoffs of this blueprint and version whose step id is not in
            // existingStepIds. For example, with existingStepIds [a, b] and signoffs on steps a
            // and c, only the signoff on c is returned.
            SQLQuery<Tuple> query = buildSelectQuery()
               .where(QSignoffs.signoffs.signoffBlueprintId.eq(blueprintVersionId.blueprintId)
               .and(QSignoffs.signoffs.signoffVersionId.eq(blueprintVersionId.versionId))
               .and(QSignoffs.signoffs.signoffStepId.notIn(existingStepIds)));
            return querydslJdbcTemplate.queryForStream(query, enrichedSignoffRowMapper);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public List<EnrichedSignoff> listByJsonContainingJsonToken(String token) throws DataStoreIOException {
        try {
            // The JSON is cast to text and searched for the token wrapped in double quotes, so it
            // matches a whole JSON key or string value. For example, token abc matches "abc" but
            // not "xabc".
            SQLQuery<Tuple> query = buildSelectQuery()
                .where(castColumnToString(QSignoffs.signoffs.signoffJson)
                    .contains(String.format("\"%s\"", token)));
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
            // Reads the blueprintId and versionId aliases set in buildSelectSignoffIdToResetQuery,
            // and the two signoff columns by their metadata names. Artifact id and step id are
            // passed after the BlueprintVersionId.
            return querydslJdbcTemplate.query(query, (rs, rowNum) ->
                SignoffIdAndBPVId.build(
                    BlueprintVersionId.build(
                        rs.getString("blueprintId"),
                        rs.getString("versionId")),
                        rs.getString(getName(QSignoffs.signoffs.signoffArtifactId)),
                        rs.getString(getName(QSignoffs.signoffs.signoffStepId))
                ));
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public boolean isSignoffScheduledToReset(SignoffId signoffId) throws DataStoreIOException {
        try {
            // Reuses the reset query but swaps its projection for a constant and adds the key
            // condition on top of its filters. The result is true only if this particular signoff
            // is currently due for reset.
            SQLQuery<?> query = buildSelectSignoffIdToResetQuery().select(Expressions.constant(1)).where(buildWhereCond(signoffId));
            return !querydslJdbcTemplate.query(query, new SingleColumnRowMapper<>(String.class)).isEmpty();
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * The inner join to artifacts drops signoffs with no artifact row. The left join keeps
     * signoffs that have no configuration for their blueprint, version and step, leaving the
     * configuration JSON NULL. The configuration is matched through the artifact's blueprint and
     * version, not through columns on the signoff.
     */
    private SQLQuery<Tuple> buildSelectQuery() {
        return sqlQueryFactory
            .select(
                QSignoffConfigurations.signoffConfigurations.signoffConfigurationJson,
                QSignoffs.signoffs.signoffJson,
                QArtifacts.artifacts.artifactBlueprintId,
                QArtifacts.artifacts.artifactVersionId)
            .from(QSignoffs.signoffs)
                .join(QArtifacts.artifacts)
                .on(QSignoffs.signoffs.signoffArtifactId.eq(QArtifacts.artifacts.artifactId))
                .leftJoin(QSignoffConfigurations.signoffConfigurations)
                .on(
                    QSignoffConfigurations.signoffConfigurations.signoffConfigurationBlueprintId.eq(QArtifacts.artifacts.artifactBlueprintId)
                    .and(QSignoffConfigurations.signoffConfigurations.signoffConfigurationVersionId.eq(QArtifacts.artifacts.artifactVersionId))
                    .and(QSignoffs.signoffs.signoffStepId.eq(QSignoffConfigurations.signoffConfigurations.signoffConfigurationStepId))
                );

    }

    /**
     * Build the query responsible for fetching metadata required to reset scheduled signoff.
     */
    private SQLQuery<?> buildSelectSignoffIdToResetQuery() {

        // The next occurrence is statusDate cast to a date plus make_interval(years, months,
        // weeks, days), built from the recurrence configuration stored in the signoff JSON. For
        // example, a status date with years 0, months 1, weeks 0, days 2 gives the date one month
        // and two days later.
        DateTemplate<Date> nextOccurrenceExpr = Expressions.dateTemplate(
            Date.class,
            "{0s} + {1s}",
            castToDate(jsonString(QSignoffs.signoffs.signoffJson, "statusDate")),
            Expressions.stringTemplate("make_interval({0s}, {1s}, {2s}, {3s})",
                castToInt(jsonObject(QSignoffs.signoffs.signoffJson, "configuration", "recurrenceConfiguration", "years")),
                castToInt(jsonObject(QSignoffs.signoffs.signoffJson, "configuration", "recurrenceConfiguration", "months")),
                castToInt(jsonObject(QSignoffs.signoffs.signoffJson, "configuration", "recurrenceConfiguration", "weeks")),
                castToInt(jsonObject(QSignoffs.signoffs.signoffJson, "configuration", "recurrenceConfiguration", "days"))
            )
        );

        // The where conditions are ANDed. The signoff must be on the artifact's current step
        // (status.stepId in the artifact JSON), have status APPROVED, and have recurrence
        // activated equal to the text "true". Today, taken from DateUtils.now and cast to a date,
        // must be on or after the next occurrence, so a signoff becomes due on that date itself.
        SQLQuery<?> query = sqlQueryFactory
            .select(
                QArtifacts.artifacts.artifactBlueprintId.as("blueprintId"),
                QArtifacts.artifacts.artifactVersionId.as("versionId"),
                QSignoffs.signoffs.signoffArtifactId,
                QSignoffs.signoffs.signoffStepId)
            .from(QSignoffs.signoffs)
            .join(QArtifacts.artifacts)
            .on(QArtifacts.artifacts.artifactId.eq(QSignoffs.signoffs.signoffArtifactId))
            .where(
                QSignoffs.signoffs.signoffStepId.eq(jsonString(QArtifacts.artifacts.artifactJson, "status", "stepId")),
                jsonString(QSignoffs.signoffs.signoffJson, "status").eq("APPROVED"),
                jsonString(QSignoffs.signoffs.signoffJson, "configuration", "recurrenceConfiguration", "activated").eq("true"),
                castToDate(constant(DateUtils.now())).goe(nextOccurrenceExpr)
            );

        return query;
    }

    /**
     * Delegates to the key-based overload, so save matches the row by the item's signoffId.
     */
    private static BooleanExpression buildWhereCond(Signoff item) {
        return buildWhereCond(item.signoffId);
    }

    /**
     * Both parts of the key must match: the artifact id and the step id.
     */
    private static BooleanExpression buildWhereCond(SignoffId signoffId) {
        return QSignoffs.signoffs.signoffArtifactId.eq(signoffId.artifactId)
            .and(QSignoffs.signoffs.signoffStepId.eq(signoffId.stepId));
    }
}
