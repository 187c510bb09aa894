/*
 * Stores user subscriptions to artifacts as JSON documents in one table, each identified by an
 * artifact id plus a user login, and snapshots them into a history table. The protected sql*
 * overrides serve the AbstractItemBasedDAO base class with exists, lock, create, revision, save,
 * delete, get and list statements built with Querydsl. Public methods look subscriptions up by
 * user, by artifact or by both, and lock all subscriptions of one artifact. Their
 * DataAccessException failures are logged and rethrown as DataStoreIOException.
 */
package com.daltetra.gh.core.storage.sql.subscriptions;

import static com.daltetra.gh.core.storage.sql.model.QArtifactSubscriptions.artifactSubscriptions;
import static com.daltetra.gh.core.storage.sql.model.QArtifactSubscriptionsHistory.artifactSubscriptionsHistory;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.toJsonb;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.toJsonbAsExpression;
import static com.querydsl.core.types.dsl.Expressions.constant;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.subscriptions.Subscription;
import com.daltetra.gh.core.models.subscriptions.SubscriptionId;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.subscriptions.ISubscriptionDAO;
import com.querydsl.core.types.dsl.BooleanExpression;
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
	/**
	 * Decodes the selected JSON column into a Subscription for every read that returns
	 * subscriptions.
	 */
	@Autowired
	private SubscriptionRowMapper subscriptionsRowMapper;

	@Override
	protected EntityType getEntityType() {
		return EntityType.SUBSCRIPTION;
	}

	@Override
	protected SubscriptionId getId(final Subscription item) {
		return item.subscriptionId;
	}

	/**
	 * Selects a constant for each row matching both artifact id and user login; any row at all
	 * means the subscription exists.
	 */
	@Override
	protected boolean sqlExists(final SubscriptionId id) {
		SQLQuery<Integer> query = sqlQueryFactory
				.select(constant(1))
				.from(artifactSubscriptions)
				.where(buildWhereCond(id));
		return !querydslJdbcTemplate.query(query, new SingleColumnRowMapper<>(String.class)).isEmpty();
	}

	/**
	 * SELECT ... FOR UPDATE whose rows are discarded; it only takes the row lock, held until the
	 * transaction ends, and locks nothing if the subscription is absent.
	 */
	@Override
	protected void sqlLock(final SubscriptionId id) {
		SQLQuery<?> query = sqlQueryFactory
				.select(constant(1))
				.from(artifactSubscriptions)
				.where(buildWhereCond(id))
				.forUpdate();
		querydslJdbcTemplate.queryForList(query);
	}

	/**
	 * Inserts only the JSON document column and returns the inserted row count.
	 */
	@Override
	protected int sqlCreate(final Subscription item) {
		SQLInsertClause insert = sqlQueryFactory
				.insert(artifactSubscriptions)
				.columns(artifactSubscriptions.artifactSubscriptionJson)
				.values(toJsonbAsExpression(item));
		return querydslJdbcTemplate.update(insert);
	}

	/**
	 * Copies the currently stored JSON into the history table by subselect within the same INSERT,
	 * beside the revision JSON, so it records the row as it stands when called and must run while
	 * the row still exists.
	 */
	@Override
	protected int sqlCreateRevision(SubscriptionId id, HistoryRevision revision) {
		SQLQuery<Object> selectData = sqlQueryFactory
				.select(artifactSubscriptions.artifactSubscriptionJson)
				.from(artifactSubscriptions)
				.where(buildWhereCond(id));
		SQLInsertClause insert = sqlQueryFactory
				.insert( artifactSubscriptionsHistory)
				.set(artifactSubscriptionsHistory._revisionJson, toJsonb(revision))
				.set(artifactSubscriptionsHistory.artifactSubscriptionJson, (Object) selectData);
		return querydslJdbcTemplate.update(insert);
	}

	/**
	 * The key comes from the item itself through the buildWhereCond(Subscription) overload; a
	 * missing row gives 0 and no insert.
	 */
	@Override
	protected int sqlSave(final Subscription item) {
		SQLUpdateClause query = sqlQueryFactory
				.update(artifactSubscriptions)
				.set(artifactSubscriptions.artifactSubscriptionJson, toJsonb(item))
				.where(buildWhereCond(item));
		return querydslJdbcTemplate.update(query);
	}

	/**
	 * Returns the deleted row count, 0 when the subscription was absent.
	 */
	@Override
	protected int sqlDelete(final SubscriptionId id) {
		SQLDeleteClause query = sqlQueryFactory.delete(artifactSubscriptions).where(buildWhereCond(id));
		return querydslJdbcTemplate.update(query);
	}

	/**
	 * Reads the single JSON document for one artifact and user pair.
	 */
	@Override
	protected Subscription sqlGet(final SubscriptionId id) {
		SQLQuery<Object> query = buildSelectQuery().where(buildWhereCond(id));
		return querydslJdbcTemplate.queryForObject(query, subscriptionsRowMapper);
	}

	/**
	 * Building the query contacts no database, so only its execution sits inside the try that
	 * wraps DataAccessException.
	 */
	@Override
	public List<Subscription> listForUser(final String userLogin) throws DataStoreIOException {
		SQLQuery<Object> query = buildSelectQuery().where(artifactSubscriptions.artifactSubscriptionUserLogin.eq(userLogin));
		try {
			return querydslJdbcTemplate.query(query, subscriptionsRowMapper);
		} catch (DataAccessException e) {
			logger.error("Cannot reach Daltetra Govern database", e);
			throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
		}
	}

	/**
	 * Every user's subscriptions to one artifact.
	 */
	@Override
	public List<Subscription> listForArtifact(String artifactId) throws DataStoreIOException {
		SQLQuery<Object> query = buildSelectQuery().where(artifactSubscriptions.artifactSubscriptionArtifactId.eq(artifactId));
		try {
			return querydslJdbcTemplate.query(query, subscriptionsRowMapper);
		} catch (DataAccessException e) {
			logger.error("Cannot reach Daltetra Govern database", e);
			throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
		}
	}

	/**
	 * One IN query for several artifacts: a subscription is returned when its artifact id equals
	 * any listed id.
	 */
	@Override
	public List<Subscription> listForArtifacts(List<String> artifactIds) throws DataStoreIOException {
		SQLQuery<Object> query = buildSelectQuery().where(artifactSubscriptions.artifactSubscriptionArtifactId.in(artifactIds));
		try {
			return querydslJdbcTemplate.query(query, subscriptionsRowMapper);
		} catch (DataAccessException e) {
			logger.error("Cannot reach Daltetra Govern database", e);
			throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
		}
	}

	/**
	 * Both conditions must hold. Example: user u subscribed to A and C, with artifactIds [A, B],
	 * returns only the subscription on A.
	 */
	@Override
	public List<Subscription> listForUserAndArtifacts(final String userLogin, final List<String> artifactIds) throws DataStoreIOException {
		SQLQuery<Object> query = buildSelectQuery().where(
				artifactSubscriptions.artifactSubscriptionUserLogin.eq(userLogin).and(
						artifactSubscriptions.artifactSubscriptionArtifactId.in(artifactIds)));
		try {
			return querydslJdbcTemplate.query(query, subscriptionsRowMapper);
		} catch (DataAccessException e) {
			logger.error("Cannot reach Daltetra Govern database", e);
			throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
		}
	}

	/**
	 * Locks every subscription row of one artifact with FOR UPDATE, so concurrent transactions
	 * taking the same lock on that artifact wait until this one ends.
	 */
	@Override
	public void lockByArtifact(String artifactId) throws DataStoreIOException {
		try {
			SQLQuery<?> query = sqlQueryFactory
					.select(constant(1))
					.from(artifactSubscriptions)
					.where(artifactSubscriptions.artifactSubscriptionArtifactId.eq(artifactId))
					.forUpdate();
			querydslJdbcTemplate.queryForList(query);
		} catch (DataAccessException e) {
			logger.error("Cannot reach Daltetra Govern database", e);
			throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
		}
	}

	/**
	 * Unfiltered stream over all subscriptions of all users and artifacts.
	 */
	@Override
	protected Stream<Subscription> sqlListStream() {
		return querydslJdbcTemplate.queryForStream(buildSelectQuery(), subscriptionsRowMapper);
	}

	/**
	 * Base query selecting only the JSON column; callers append their where clause.
	 */
	private SQLQuery<Object> buildSelectQuery() {
		return sqlQueryFactory
				.select(artifactSubscriptions.artifactSubscriptionJson)
				.from(artifactSubscriptions);
	}

	/**
	 * Lets sqlSave match on the item without extracting its id first.
	 */
	private static BooleanExpression buildWhereCond(Subscription item) {
		return buildWhereCond(item.subscriptionId);
	}

	/**
	 * Key condition: artifact id and user login together identify one subscription.
	 */
	private static BooleanExpression buildWhereCond(SubscriptionId subscriptionId) {
		return artifactSubscriptions.artifactSubscriptionArtifactId.eq(subscriptionId.artifactId)
				.and(artifactSubscriptions.artifactSubscriptionUserLogin.eq(subscriptionId.userLogin));
	}

	/**
	 * Logs database failures in the public methods before they are rethrown.
	 */
	private static final DKULogger logger = DKULogger.getLogger("gh.storage.artifact-subscriptions");
}
