/*
 * Stores sign-off configurations as JSON documents in one SQL table, filling in the storage hooks
 * of AbstractItemBasedDAO with QueryDSL queries run through querydslJdbcTemplate. Rows are looked
 * up by separate blueprint id, version id and step id columns, while every read selects only the
 * JSON column and turns each row back into a SignoffConfiguration with the injected row mapper.
 * Revisions copy the stored JSON into a history table. The public methods add listing and row
 * locking by blueprint version, and a static builder lets other queries embed all configurations
 * of a blueprint version as one aggregated JSON value.
 */
package com.daltetra.gh.core.storage.sql.signoff;

import static com.daltetra.gh.core.storage.sql.model.QSignoffConfigurations.signoffConfigurations;
import static com.daltetra.gh.core.storage.sql.model.QSignoffConfigurationsHistory.signoffConfigurationsHistory;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffConfigurationId;
import com.daltetra.gh.core.storage.signoff.ISignoffsConfigurationsDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.Coalesce;
import com.querydsl.core.types.dsl.DslExpression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.sql.SQLExpressions;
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
     * Turns the selected JSON column of a result row into a SignoffConfiguration; every get, list
     * and stream in this class maps rows through it.
     */
    @Autowired
    private SignoffConfigurationRowMapper signoffConfigurationRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.SIGNOFF_CONFIGURATION;
    }

    @Override
    protected SignoffConfigurationId getId(SignoffConfiguration item) {
        return item.id;
    }

    @Override
    protected boolean sqlExists(SignoffConfigurationId id) {
        // A constant 1 is selected for each matching row, so only whether the result list is empty
        // matters, and reading it as a String does not change that outcome.
        SQLQuery<Integer> query = sqlQueryFactory.select(Expressions.constant(1))
                .from(signoffConfigurations)
                .where(equalsSignoffConfigurationId(id));
        return !(querydslJdbcTemplate.query(query, new SingleColumnRowMapper<>(String.class)).isEmpty());
    }

    @Override
    protected void sqlLock(SignoffConfigurationId id) {
        // SELECT ... FOR UPDATE locks the matched row and the result is thrown away; the lock
        // lasts until the surrounding transaction ends, so the call only has an effect inside one.
        SQLQuery<?> query = sqlQueryFactory.select(Expressions.constant(1))
                .from(signoffConfigurations)
                .where(equalsSignoffConfigurationId(id))
                .forUpdate();
        querydslJdbcTemplate.queryForList(query);
    }

    @Override
    protected int sqlCreate(SignoffConfiguration item) {
        // Only the JSON column is written by this statement; the blueprint, version and step
        // columns that every filter here relies on are not set in it.
        SQLInsertClause insert = sqlQueryFactory.insert(signoffConfigurations)
                .columns(signoffConfigurations.signoffConfigurationJson)
                .values(QueryBuilderUtils.toJsonbAsExpression(item));
        return querydslJdbcTemplate.update(insert);
    }

    @Override
    protected int sqlCreateRevision(SignoffConfigurationId id, HistoryRevision revision) {
        SQLQuery<Object> selectData =  buildSelectQuery()
                .where(equalsSignoffConfigurationId(id));

        // The history row gets the revision metadata plus a copy of the JSON as currently stored,
        // taken by a subquery inside the same INSERT, so it records the database state rather than
        // an in-memory object; if no row matches, that scalar subquery yields NULL.
        SQLInsertClause insert = sqlQueryFactory.insert(signoffConfigurationsHistory)
                .set(signoffConfigurationsHistory._revisionJson, QueryBuilderUtils.toJsonb(revision))
                .set(signoffConfigurationsHistory.signoffConfigurationJson, selectData);

        return querydslJdbcTemplate.update(insert);
    }

    @Override
    protected int sqlSave(SignoffConfiguration item) {
        // Replaces the whole JSON document of the row matched by the item's own id and returns the
        // number of rows updated, which is 0 when no stored row has that id.
        SQLUpdateClause query = sqlQueryFactory.update(signoffConfigurations)
                .set(signoffConfigurations.signoffConfigurationJson, QueryBuilderUtils.toJsonb(item))
                .where(equalsSignoffConfigurationId(item.id));
        return querydslJdbcTemplate.update(query);
    }

    @Override
    protected int sqlDelete(SignoffConfigurationId id) {
        // Returns the number of rows deleted, 0 when the id matches nothing.
        SQLDeleteClause query = sqlQueryFactory.delete(signoffConfigurations)
                .where(equalsSignoffConfigurationId(id));
        return querydslJdbcTemplate.update(query);
    }

    @Override
    protected SignoffConfiguration sqlGet(SignoffConfigurationId id) {
        SQLQuery<Object> query = buildSelectQuery()
                .where(equalsSignoffConfigurationId(id));
        return querydslJdbcTemplate.queryForObject(query, signoffConfigurationRowMapper);
    }

    @Override
    protected Stream<SignoffConfiguration> sqlListStream() {
        return querydslJdbcTemplate.queryForStream(buildSelectQuery(), signoffConfigurationRowMapper);
    }

    @Override
    public List<SignoffConfiguration> listByBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException {
        // Database failures arrive as Spring's DataAccessException; they are logged and rethrown
        // as DataStoreIOException, which callers see through the declared IOException.
        try {
            SQLQuery<Object> query = buildSelectQuery().where(equalsBlueprintVersionId(blueprintVersionId));
            return querydslJdbcTemplate.query(query, signoffConfigurationRowMapper);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public void lockByBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException {
        try {
            // Locks every configuration row of the blueprint version that exists when the query
            // runs; other transactions that lock or update those rows wait until this transaction
            // ends.
            SQLQuery<?> query = sqlQueryFactory.select(Expressions.constant(1))
                    .from(signoffConfigurations)
                    .where(equalsBlueprintVersionId(blueprintVersionId))
                    .forUpdate();
            querydslJdbcTemplate.queryForList(query);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public List<SignoffConfiguration> listForNonExistingSteps(BlueprintVersionId blueprintVersionId, List<String> existingStepIds) throws IOException {
        try {
            // Returns the version's configurations whose step id is not in existingStepIds; for
            // example, with stored steps a and c and existingStepIds [a, b], only the
            // configuration for step c comes back.
            SQLQuery<Object> query = buildSelectQuery()
                    .where(equalsBlueprintVersionId(blueprintVersionId)
                            .and(signoffConfigurations.signoffConfigurationStepId.notIn(existingStepIds)));
            return querydslJdbcTemplate.query(query, signoffConfigurationRowMapper);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    private BooleanExpression equalsBlueprintVersionId(BlueprintVersionId id) {
        // A blueprint version match needs both the blueprint id and the version id columns to be
        // equal.
        return signoffConfigurations.signoffConfigurationBlueprintId.eq(id.blueprintId)
                .and(signoffConfigurations.signoffConfigurationVersionId.eq(id.versionId));
    }

    private BooleanExpression equalsSignoffConfigurationId(SignoffConfigurationId id) {
        // Narrows the blueprint version match by step id, so all three columns must be equal;
        // blueprint B, version 2, step s matches only the row holding exactly those three values.
        return equalsBlueprintVersionId(id.blueprintVersionId)
                .and(signoffConfigurations.signoffConfigurationStepId.eq(id.stepId));
    }

    private SQLQuery<Object> buildSelectQuery() {
        // Shared base for every read: selects just the JSON column from the table, and callers add
        // their own where clause.
        return sqlQueryFactory.select(signoffConfigurations.signoffConfigurationJson)
                .from(signoffConfigurations);
    }

    /**
     * Builds a correlated scalar subquery for use inside another query: blueprintId and versionId
     * are expressions of the outer query, and matching configurations are aggregated with jsonAgg.
     * Grouping by blueprint and version means no matching rows produce no group at all, so the
     * subquery yields NULL, which is what the Coalesce catches; the result carries the alias
     * constant below.
     */
    public static DslExpression<?> buildSignoffsConfigurationsByBlueprintVersionSubQuery(Expression<String> blueprintId, Expression<String> versionId) {
        // Aggregated configurations of the blueprint version, or an empty JSON array when there are none
        return new Coalesce<Object>(SQLExpressions.select(QueryBuilderUtils.jsonAgg(signoffConfigurations.signoffConfigurationJson, null))
                .from(signoffConfigurations)
                .where(signoffConfigurations.signoffConfigurationBlueprintId.eq(blueprintId)
                        .and(signoffConfigurations.signoffConfigurationVersionId.eq(versionId)))
                .groupBy(signoffConfigurations.signoffConfigurationBlueprintId, signoffConfigurations.signoffConfigurationVersionId),
                QueryBuilderUtils.castToJsonb("[]"))
                .as(SIGNOFFS_CONFIGURATIONS_BY_BLUEPRINT_VERSION_SUBQUERY_ALIAS);
    }

    /**
     * Label of the subquery column built above, so the outer query's result can be read by this
     * name.
     */
    public static final String SIGNOFFS_CONFIGURATIONS_BY_BLUEPRINT_VERSION_SUBQUERY_ALIAS = "signoffs_configurations_by_blueprint_version_subquery_alias";

    /**
     * Logs database access failures of the public methods before they are rethrown.
     */
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.signoffs-configurations");
}
