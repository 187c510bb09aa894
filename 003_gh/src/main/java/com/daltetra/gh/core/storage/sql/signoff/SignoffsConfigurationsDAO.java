/*
 * Persists signoff configurations as JSON documents in one table, identified by blueprint id,
 * version id and step id, and snapshots them into a history table. The protected sql* overrides
 * serve the AbstractItemBasedDAO base class. Each builds a Querydsl statement and runs it through
 * querydslJdbcTemplate. Reads select only the JSON column and decode it with the injected row
 * mapper. The public methods query or lock by blueprint version, logging any DataAccessException
 * and rethrowing it as DataStoreIOException. A static helper exposes a JSON-array subquery that
 * other queries can embed.
 */
package com.daltetra.gh.core.storage.sql.signoff;

import static com.daltetra.gh.core.storage.sql.model.QSignoffConfigurations.signoffConfigurations;
import static com.daltetra.gh.core.storage.sql.model.QSignoffConfigurationsHistory.signoffConfigurationsHistory;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.coalesceToJsonbEmptyArray;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.jsonAgg;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.toJsonb;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.toJsonbAsExpression;
import static com.querydsl.core.types.dsl.Expressions.constant;
import static com.querydsl.sql.SQLExpressions.select;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffConfigurationId;
import com.daltetra.gh.core.storage.signoff.ISignoffsConfigurationsDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.DslExpression;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLInsertClause;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class SignoffsConfigurationsDAO extends AbstractItemBasedDAO<SignoffConfigurationId, SignoffConfiguration, SignoffConfiguration> implements ISignoffsConfigurationsDAO {
    /**
     * Turns the selected JSON column into a SignoffConfiguration; every read in this class that
     * returns configurations goes through it.
     */
    @Autowired
    private SignoffConfigurationRowMapper signoffConfigurationRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.SIGNOFF_CONFIGURATION;
    }

    @Override
    protected SignoffConfigurationId getId(final SignoffConfiguration item) {
        return item.id;
    }

    /**
     * Selects a constant for each row matching the full blueprint, version and step key; the id
     * exists as soon as the result list is non-empty.
     */
    @Override
    protected boolean sqlExists(final SignoffConfigurationId id) {
        SQLQuery<Integer> query = sqlQueryFactory
                .select(constant(1))
                .from(signoffConfigurations)
                .where(equalsSignoffConfigurationId(id));
        return !querydslJdbcTemplate.query(query, new SingleColumnRowMapper<>(String.class)).isEmpty();
    }

    /**
     * Runs SELECT ... FOR UPDATE and discards the rows, since only the row lock matters; it is
     * held until the surrounding transaction ends. If no row matches, nothing is locked.
     */
    @Override
    protected void sqlLock(final SignoffConfigurationId id) {
        SQLQuery<?> query = sqlQueryFactory
                .select(constant(1))
                .from(signoffConfigurations)
                .where(equalsSignoffConfigurationId(id))
                .forUpdate();
        querydslJdbcTemplate.queryForList(query);
    }

    /**
     * Writes only the JSON document column and returns the number of inserted rows.
     */
    @Override
    protected int sqlCreate(final SignoffConfiguration item) {
        SQLInsertClause insert = sqlQueryFactory
                .insert(signoffConfigurations)
                .columns(signoffConfigurations.signoffConfigurationJson)
                .values(toJsonbAsExpression(item));
        return querydslJdbcTemplate.update(insert);
    }

    /**
     * Copies the stored JSON into the history row through a subselect inside the same INSERT, next
     * to the revision JSON. The snapshot is whatever the row holds when this runs, so it has to
     * run after the create or save it should record and before any delete of that id.
     */
    @Override
    protected int sqlCreateRevision(SignoffConfigurationId id, HistoryRevision revision) {
        SQLQuery<Object> selectData = buildSelectQuery().where(equalsSignoffConfigurationId(id));
        SQLInsertClause insert = sqlQueryFactory
                .insert(signoffConfigurationsHistory)
                .set(signoffConfigurationsHistory._revisionJson, toJsonb(revision))
                .set(signoffConfigurationsHistory.signoffConfigurationJson, (Object) selectData);
        return querydslJdbcTemplate.update(insert);
    }

    /**
     * Replaces the whole JSON document of the row whose key matches item.id; returns 0 when no
     * such row exists, so nothing is inserted by a save.
     */
    @Override
    protected int sqlSave(final SignoffConfiguration item) {
        SQLUpdateClause query = sqlQueryFactory
                .update(signoffConfigurations)
                .set(signoffConfigurations.signoffConfigurationJson, toJsonb(item))
                .where(equalsSignoffConfigurationId(item.id));
        return querydslJdbcTemplate.update(query);
    }

    /**
     * Returns the number of deleted rows, 0 when the id was not stored.
     */
    @Override
    protected int sqlDelete(final SignoffConfigurationId id) {
        SQLDeleteClause query = sqlQueryFactory.delete(signoffConfigurations).where(equalsSignoffConfigurationId(id));
        return querydslJdbcTemplate.update(query);
    }

    /**
     * Fetches the one JSON document for the full three-part key and maps it with the row mapper.
     */
    @Override
    protected SignoffConfiguration sqlGet(final SignoffConfigurationId id) {
        SQLQuery<Object> query = buildSelectQuery().where(equalsSignoffConfigurationId(id));
        return querydslJdbcTemplate.queryForObject(query, signoffConfigurationRowMapper);
    }

    /**
     * No where clause: streams every stored configuration across all blueprints and versions.
     */
    @Override
    protected Stream<SignoffConfiguration> sqlListStream() {
        return querydslJdbcTemplate.queryForStream(buildSelectQuery(), signoffConfigurationRowMapper);
    }

    /**
     * Returns the configurations of every step of one blueprint version. Database failures are
     * logged and rethrown as DataStoreIOException.
     */
    @Override
    public List<SignoffConfiguration> listByBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException {
        try {
            SQLQuery<Object> query = buildSelectQuery().where(equalsBlueprintVersionId(blueprintVersionId));
            return querydslJdbcTemplate.query(query, signoffConfigurationRowMapper);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Takes FOR UPDATE row locks on every configuration of one blueprint version at once, so
     * another transaction taking the same locks on that version waits until this one ends.
     */
    @Override
    public void lockByBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException {
        try {
            SQLQuery<?> query = sqlQueryFactory
                    .select(constant(1))
                    .from(signoffConfigurations)
                    .where(equalsBlueprintVersionId(blueprintVersionId))
                    .forUpdate();
            querydslJdbcTemplate.queryForList(query);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Returns the configurations of a blueprint version whose step id is absent from
     * existingStepIds. Example: stored steps a, b and c with existingStepIds [a, c] yields only
     * the configuration for b.
     */
    @Override
    public List<SignoffConfiguration> listForNonExistingSteps(BlueprintVersionId blueprintVersionId, List<String> existingStepIds) throws IOException {
        try {
            SQLQuery<Object> query = buildSelectQuery().where(equalsBlueprintVersionId(blueprintVersionId).and(signoffConfigurations.signoffConfigurationStepId.notIn(existingStepIds)));
            return querydslJdbcTemplate.query(query, signoffConfigurationRowMapper);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }
    
    /**
     * Matches the blueprint id and version id columns against the two parts of the id; the
     * full-key condition below extends it.
     */
    private BooleanExpression equalsBlueprintVersionId(final BlueprintVersionId id) {
        return signoffConfigurations.signoffConfigurationBlueprintId.eq(id.blueprintId)
                .and(signoffConfigurations.signoffConfigurationVersionId.eq(id.versionId));
    }

    /**
     * Full key: the blueprint version condition plus the step id column, the three columns that
     * pick out one configuration.
     */
    private BooleanExpression equalsSignoffConfigurationId(final SignoffConfigurationId id) {
        return equalsBlueprintVersionId(id.blueprintVersionId)
                .and(signoffConfigurations.signoffConfigurationStepId.eq(id.stepId));
    }

    /**
     * Base query selecting only the JSON column; callers append their own where clause, and
     * sqlListStream uses it unfiltered.
     */
    private SQLQuery<Object> buildSelectQuery() {
        return sqlQueryFactory
                .select(signoffConfigurations.signoffConfigurationJson)
                .from(signoffConfigurations);
    }
    
    /**
     * Builds a subquery for embedding in other queries: the caller passes outer-query expressions
     * for blueprint id and version id, and the subquery gathers every matching JSON document into
     * one JSON array. Grouping by both key columns gives at most one row. With no match there is
     * no row, so the subquery yields null, which goes to coalesceToJsonbEmptyArray. The result is
     * aliased with the constant below.
     */
    public static DslExpression<?> buildSignoffsConfigurationsByBlueprintVersionSubQuery(final Expression<String> blueprintId, final Expression<String> versionId) {
        return coalesceToJsonbEmptyArray(
                select(jsonAgg(signoffConfigurations.signoffConfigurationJson, null))
                    .from(signoffConfigurations)
                    .where(signoffConfigurations.signoffConfigurationBlueprintId.eq(blueprintId).and(signoffConfigurations.signoffConfigurationVersionId.eq(versionId)))
                    .groupBy(signoffConfigurations.signoffConfigurationBlueprintId, signoffConfigurations.signoffConfigurationVersionId)
                )
            .as(SIGNOFFS_CONFIGURATIONS_BY_BLUEPRINT_VERSION_SUBQUERY_ALIAS);
    }
    
    /**
     * Alias of the subquery column, public so callers can read that column by name.
     */
    public static final String SIGNOFFS_CONFIGURATIONS_BY_BLUEPRINT_VERSION_SUBQUERY_ALIAS = "signoffs_configurations_by_blueprint_version_subquery_alias";

    /**
     * Used by the public list and lock methods to log database failures before rethrowing.
     */
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.signoffs-configurations");
}
