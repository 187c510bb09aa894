/*
 * Persists user subscriptions to artifacts as JSON documents in one SQL table, implementing the
 * storage hooks of AbstractItemBasedDAO with QueryDSL queries run through querydslJdbcTemplate. A
 * subscription is found by two columns, artifact id and user login, through the buildWhereCond
 * helpers that every keyed operation uses. Reads select only the JSON column and map it back with
 * SubscriptionRowMapper, and revisions copy the stored JSON into a history table in a single
 * INSERT. Public methods list subscriptions by user, by artifact or by several artifacts and lock
 * an artifact's rows, logging database failures and rethrowing them as DataStoreIOException.
 */
package com.daltetra.gh.core.storage.sql.subscriptions;

import static com.daltetra.gh.core.storage.sql.model.QArtifactSubscriptions.artifactSubscriptions;
import static com.daltetra.gh.core.storage.sql.model.QArtifactSubscriptionsHistory.artifactSubscriptionsHistory;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.subscriptions.Subscription;
import com.daltetra.gh.core.models.subscriptions.SubscriptionId;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.daltetra.gh.core.storage.subscriptions.ISubscriptionDAO;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLInsertClause;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.util.List;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.SingleColumnRowMapper;

public class SubscriptionDAO extends AbstractItemBasedDAO<SubscriptionId, Subscription, Subscription> implements ISubscriptionDAO {


    private static final DKULogger logger = DKULogger.getLogger("gh.storage.artifact-subscriptions");


    /**
     * Parses the JSON column of each row into a Subscription; every get, list and stream in this
     * class maps rows through it.
     */
    @Autowired
    private SubscriptionRowMapper subscriptionsRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.SUBSCRIPTION;
    }

    @Override
    protected SubscriptionId getId(Subscription item) {
        return item.subscriptionId;
    }

    @Override
    protected boolean sqlExists(final SubscriptionId id) {
        // Only emptiness of the result is checked, so the constant 1 and its String mapping carry
        // no meaning beyond marking a matching row.
        SQLQuery<Integer> query = sqlQueryFactory.select(Expressions.constant(1))
                .from(artifactSubscriptions)
                .where(buildWhereCond(id));
        return !(querydslJdbcTemplate.query(query, new SingleColumnRowMapper<>(String.class)).isEmpty());
    }

    @Override
    protected void sqlLock(SubscriptionId id) {
        // Locks the subscription's row with SELECT ... FOR UPDATE until the surrounding
        // transaction ends; the rows read are discarded.
        SQLQuery<?> query = sqlQueryFactory.select(Expressions.constant(1))
                .from(artifactSubscriptions)
                .where(buildWhereCond(id))
                .forUpdate();
        querydslJdbcTemplate.queryForList(query);
    }

    @Override
    protected int sqlCreate(Subscription item) {
        // Writes only the JSON column; the artifact id and user login columns used by the filters
        // are not set by this statement.
        SQLInsertClause insert = sqlQueryFactory.insert(artifactSubscriptions)
                .columns(artifactSubscriptions.artifactSubscriptionJson)
                .values(QueryBuilderUtils.toJsonbAsExpression(item));
        return querydslJdbcTemplate.update(insert);
    }

    @Override
    protected int sqlCreateRevision(SubscriptionId id, HistoryRevision revision) {
        SQLQuery<Object> selectData = sqlQueryFactory.select(artifactSubscriptions.artifactSubscriptionJson)
                .from(artifactSubscriptions)
                .where(buildWhereCond(id));

        // Copies the JSON as stored in the database, read by a subquery within the same INSERT,
        // next to the revision metadata; a missing row makes that scalar subquery yield NULL.
        SQLInsertClause insert = sqlQueryFactory.insert(artifactSubscriptionsHistory)
                .set(artifactSubscriptionsHistory._revisionJson, QueryBuilderUtils.toJsonb(revision))
                .set(artifactSubscriptionsHistory.artifactSubscriptionJson, selectData);

        return querydslJdbcTemplate.update(insert);
    }

    @Override
    protected int sqlSave(Subscription item) {
        // The row is chosen by the item's own subscriptionId, so the update returns 0 when no
        // subscription with that artifact and user is stored.
        SQLUpdateClause query = sqlQueryFactory.update(artifactSubscriptions)
                .set(artifactSubscriptions.artifactSubscriptionJson, QueryBuilderUtils.toJsonb(item))
                .where(buildWhereCond(item));
        return querydslJdbcTemplate.update(query);
    }

    @Override
    protected int sqlDelete(SubscriptionId id) {
        SQLDeleteClause query = sqlQueryFactory.delete(artifactSubscriptions)
                .where(buildWhereCond(id));
        return querydslJdbcTemplate.update(query);
    }

    @Override
    protected Subscription sqlGet(SubscriptionId id) {
        // Selects the JSON of the single subscription matching both artifact id and user login.
        SQLQuery<Object> query = buildSelectQuery()
                .where(buildWhereCond(id));
        return querydslJdbcTemplate.queryForObject(query, subscriptionsRowMapper);
    }

    @Override
    public List<Subscription> listForUser(String userLogin) throws DataStoreIOException {
        // The query is built before the try block, so only failures while running it are converted
        // to DataStoreIOException; with no ORDER BY the order of results is not fixed.
        SQLQuery<Object> query = buildSelectQuery()
                .where(artifactSubscriptions.artifactSubscriptionUserLogin.eq(userLogin));
        try {
            return querydslJdbcTemplate.query(query, subscriptionsRowMapper);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public List<Subscription> listForArtifact(String artifactId) throws DataStoreIOException {
        // Returns every user's subscription to the given artifact.
        SQLQuery<Object> query = buildSelectQuery()
                .where(artifactSubscriptions.artifactSubscriptionArtifactId.eq(artifactId));
        try {
            return querydslJdbcTemplate.query(query, subscriptionsRowMapper);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public List<Subscription> listForArtifacts(List<String> artifactIds) throws DataStoreIOException {
        // SQL IN returns a subscription when its artifact id equals any entry of artifactIds;
        // duplicate entries in the list do not duplicate result rows.
        SQLQuery<Object> query = buildSelectQuery()
                .where(artifactSubscriptions.artifactSubscriptionArtifactId.in(artifactIds));
        try {
            return querydslJdbcTemplate.query(query, subscriptionsRowMapper);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public List<Subscription> listForUserAndArtifacts(String userLogin, List<String> artifactIds) throws DataStoreIOException {
        // Both conditions must hold: for user u and artifacts [x, y], only the subscriptions of u
        // to x or y come back.
        SQLQuery<Object> query = buildSelectQuery()
                .where(artifactSubscriptions.artifactSubscriptionUserLogin.eq(userLogin)
                    .and(artifactSubscriptions.artifactSubscriptionArtifactId.in(artifactIds)));
        try {
            return querydslJdbcTemplate.query(query, subscriptionsRowMapper);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public void lockByArtifact(String artifactId) throws DataStoreIOException {
        try {
            // Locks all subscription rows of the artifact that exist when the query runs, whatever
            // their user, until the transaction ends.
            SQLQuery<?> query = sqlQueryFactory.select(Expressions.constant(1))
                    .from(artifactSubscriptions)
                    .where(artifactSubscriptions.artifactSubscriptionArtifactId.eq(artifactId))
                    .forUpdate();
            querydslJdbcTemplate.queryForList(query);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    protected Stream<Subscription> sqlListStream() {
        // Streams every subscription in the table without any filter.
        return querydslJdbcTemplate.queryForStream(buildSelectQuery(), subscriptionsRowMapper);
    }

    private SQLQuery<Object> buildSelectQuery() {
        return sqlQueryFactory.select(artifactSubscriptions.artifactSubscriptionJson)
                .from(artifactSubscriptions);
    }

    /**
     * Overload for whole items, used by sqlSave so the update matches on the item's
     * subscriptionId.
     */
    private static BooleanExpression buildWhereCond(Subscription item) {
        return buildWhereCond(item.subscriptionId);
    }

    private static BooleanExpression buildWhereCond(SubscriptionId subscriptionId) {
        // A subscription id is the pair of artifact id and user login; artifact x with user u
        // matches only rows where both columns equal those values.
        return artifactSubscriptions.artifactSubscriptionArtifactId.eq(subscriptionId.artifactId)
                .and(artifactSubscriptions.artifactSubscriptionUserLogin.eq(subscriptionId.userLogin));
    }
}
