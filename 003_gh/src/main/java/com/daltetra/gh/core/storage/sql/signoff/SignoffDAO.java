/*
 * Persists sign-offs as JSON documents identified by an artifact id and a step id, and supplies
 * the SQL behind the inherited item-based DAO hooks: exists, lock, create, history revision, save,
 * delete, single read and full listing. Reads join each sign-off to its artifact for blueprint and
 * version ids and, when one exists, to the matching sign-off configuration; a row mapper turns
 * that four-column result into EnrichedSignoff. Further queries lock or list the sign-offs of one
 * artifact, list sign-offs whose step id is absent from a given list, search the raw JSON for a
 * token, and find approved recurring sign-offs whose next occurrence has arrived. Every public
 * method logs a DataAccessException and rethrows it as DataStoreIOException.
 */
package com.daltetra.gh.core.storage.sql.signoff;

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
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.daltetra.gh.core.utils.DateUtils;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.DateTemplate;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.sql.ColumnMetadata;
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

	@Autowired
	private EnrichedSignoffRowMapper enrichedSignoffRowMapper;

	@Override
	protected EntityType getEntityType() {
		return EntityType.SIGNOFF;
	}

	@Override
	protected SignoffId getId(final Signoff item) {
		return item.signoffId;
	}

	// SELECT 1 FROM signoffs
	// WHERE artifact_id = $1 AND step_id = $2
	@Override
	protected boolean sqlExists(final SignoffId id) {
		// Selects a constant per matching row. Reading it as a String is enough because only
		// whether the list is empty matters.
		SQLQuery<Integer> query = sqlQueryFactory.select(Expressions.constant(1))
				.from(QSignoffs.signoffs)
				.where(buildWhereCond(id));
		return !querydslJdbcTemplate.query(query, new SingleColumnRowMapper<>(String.class)).isEmpty();
	}

	// SELECT 1 FROM signoffs
	// WHERE artifact_id = $1 AND step_id = $2 FOR UPDATE
	@Override
	protected void sqlLock(final SignoffId id) {
		// FOR UPDATE row-locks the matching sign-off until the surrounding transaction ends, and
		// the rows read are thrown away. If no row matches, nothing is locked.
		SQLQuery<?> query = sqlQueryFactory.select(Expressions.constant(1))
				.from(QSignoffs.signoffs)
				.where(buildWhereCond(id))
				.forUpdate();
		querydslJdbcTemplate.queryForList(query);
	}

	// INSERT INTO signoffs(signoff_jsonb)
	// VALUES ($1::jsonb)
	@Override
	protected int sqlCreate(final Signoff item) {
		// The whole item is serialized into the single JSON column, and the returned int is the
		// number of rows the insert reports.
		SQLInsertClause insert = sqlQueryFactory.insert(QSignoffs.signoffs)
				.columns(QSignoffs.signoffs.signoffJson)
				.values(QueryBuilderUtils.toJsonbAsExpression(item));
		return querydslJdbcTemplate.update(insert);
	}

	// INSERT INTO signoffs_history(revision_jsonb, signoff_jsonb)
	// VALUES ($3::jsonb, (SELECT signoff_jsonb FROM signoffs WHERE artifact_id = $1 AND step_id = $2))
	@Override
	protected int sqlCreateRevision(SignoffId id, HistoryRevision revision) {
		// The history row copies the JSON as it is stored in signoffs at the moment of the insert,
		// not the in-memory item. Calling this before sqlSave records the previous state; calling
		// it after records the new one. The revision metadata is serialized separately into its
		// own column.
		SQLQuery<Object> selectData = sqlQueryFactory.select(QSignoffs.signoffs.signoffJson)
				.from(QSignoffs.signoffs)
				.where(buildWhereCond(id));
		SQLInsertClause insert = sqlQueryFactory.insert(QSignoffsHistory.signoffsHistory)
				.set(QSignoffsHistory.signoffsHistory._revisionJson, QueryBuilderUtils.toJsonb(revision))
				.set(QSignoffsHistory.signoffsHistory.signoffJson, (Object) selectData);
		return querydslJdbcTemplate.update(insert);
	}

	// UPDATE signoffs SET signoff_jsonb=$1::jsonb
	// WHERE artifact_id = $2 AND step_id = $3
	@Override
	protected int sqlSave(final Signoff item) {
		// Replaces the whole JSON document, matching on the ids carried inside the item, so a
		// return of 0 means no stored row has that artifact and step.
		SQLUpdateClause query = sqlQueryFactory.update(QSignoffs.signoffs)
				.set(QSignoffs.signoffs.signoffJson, QueryBuilderUtils.toJsonb(item))
				.where(buildWhereCond(item));
		return querydslJdbcTemplate.update(query);
	}

	// DELETE FROM signoffs
	// WHERE artifact_id = $1 AND step_id = $2
	@Override
	protected int sqlDelete(final SignoffId id) {
		// Returns the number of deleted rows, which is 0 when the id is absent.
		SQLDeleteClause query = sqlQueryFactory.delete(QSignoffs.signoffs)
				.where(buildWhereCond(id));
		return querydslJdbcTemplate.update(query);
	}

	@Override
	protected EnrichedSignoff sqlGet(final SignoffId id) {
		// A single read through the enriched select, narrowed to one id. A sign-off whose artifact
		// row is missing is not found because of the inner join.
		SQLQuery<Tuple> query = buildSelectQuery().where(buildWhereCond(id));
		return querydslJdbcTemplate.queryForObject(query, enrichedSignoffRowMapper);
	}

	@Override
	protected Stream<EnrichedSignoff> sqlListStream() {
		// Streams every sign-off that has an artifact row, with no filter.
		return querydslJdbcTemplate.queryForStream(buildSelectQuery(), enrichedSignoffRowMapper);
	}

	@Override
	public void lockByArtifact(String artifactId) throws DataStoreIOException {
		try {
			// Locks all sign-offs of one artifact in a single statement; like sqlLock, the lock
			// lasts only as long as the caller's transaction.
			SQLQuery<?> query = sqlQueryFactory.select(Expressions.constant(1))
					.from(QSignoffs.signoffs)
					.where(QSignoffs.signoffs.signoffArtifactId.eq(artifactId))
					.forUpdate();
			querydslJdbcTemplate.queryForList(query);
		} catch (DataAccessException e) {
			logger.error("Cannot reach Daltetra Govern database", e);
			throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
		}
	}

	@Override
	public List<EnrichedSignoff> listByArtifact(String artifactId) throws DataStoreIOException {
		try {
			// Returns every sign-off of the artifact. The configuration column is null for steps
			// that have no configuration row.
			SQLQuery<Tuple> query = buildSelectQuery()
					.where(QSignoffs.signoffs.signoffArtifactId.eq(artifactId));
			return querydslJdbcTemplate.query(query, enrichedSignoffRowMapper);
		} catch (DataAccessException e) {
			logger.error("Cannot reach Daltetra Govern database", e);
			throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
		}
	}

	@Override
	public Stream<EnrichedSignoff> listForNonExistingSteps(BlueprintVersionId blueprintVersionId, List<String> existingStepIds) throws DataStoreIOException {
		try {
			// Keeps the sign-offs of the given blueprint and version whose step id is not in
			// existingStepIds. For example, with steps [s1, s2] and sign-offs on s1 and s3, only
			// the s3 sign-off is returned.
			SQLQuery<Tuple> query = buildSelectQuery()
					.where(
							QSignoffs.signoffs.signoffBlueprintId.eq(blueprintVersionId.blueprintId)
									.and(QSignoffs.signoffs.signoffVersionId.eq(blueprintVersionId.versionId))
									.and(QSignoffs.signoffs.signoffStepId.notIn(existingStepIds))
					);
			return querydslJdbcTemplate.queryForStream(query, enrichedSignoffRowMapper);
		} catch (DataAccessException e) {
			logger.error("Cannot reach Daltetra Govern database", e);
			throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
		}
	}

	@Override
	public List<EnrichedSignoff> listByJsonContainingJsonToken(String token) throws DataStoreIOException {
		try {
			// The JSON is cast to text and searched for the token wrapped in double quotes. Token
			// abc therefore matches a key or string value "abc" but not "abcd", and a bare number
			// or boolean equal to the token is not matched.
			SQLQuery<Tuple> query = buildSelectQuery()
					.where(QueryBuilderUtils.castColumnToString(QSignoffs.signoffs.signoffJson).contains(String.format("\"%s\"", token)));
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
			// Each row is read by column name into blueprint id, version id, artifact id and step
			// id. The names come from the same path metadata that builds the select, so they line
			// up with it.
			return querydslJdbcTemplate.query(query,
					(rs, i) -> SignoffIdAndBPVId.build(
							BlueprintVersionId.build(rs.getString(ColumnMetadata.getName(QArtifacts.artifacts.artifactBlueprintId)), rs.getString(ColumnMetadata.getName(QArtifacts.artifacts.artifactVersionId))),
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
			// Reuses the reset query, replaces its four-column select with a constant, and adds
			// the sign-off's artifact and step as extra AND conditions. Any returned row means
			// this sign-off is due.
			SQLQuery<?> query = buildSelectSignoffIdToResetQuery()
					.select(Expressions.constant(1))
					.where(buildWhereCond(signoffId));
			return !querydslJdbcTemplate.query(query, new SingleColumnRowMapper<>(String.class)).isEmpty();
		} catch (DataAccessException e) {
			logger.error("Cannot reach Daltetra Govern database", e);
			throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
		}
	}

	/**
	 * The inner join drops sign-offs whose artifact row is missing. The left join keeps sign-offs
	 * that have no configuration for their blueprint, version and step, leaving the configuration
	 * JSON null.
	 */
	private SQLQuery<Tuple> buildSelectQuery() {
		return sqlQueryFactory.select(
						QSignoffConfigurations.signoffConfigurations.signoffConfigurationJson,
						QSignoffs.signoffs.signoffJson,
						QArtifacts.artifacts.artifactBlueprintId,
						QArtifacts.artifacts.artifactVersionId
				)
				.from(QSignoffs.signoffs)
				.join(QArtifacts.artifacts).on(QSignoffs.signoffs.signoffArtifactId.eq(QArtifacts.artifacts.artifactId))
				.leftJoin(QSignoffConfigurations.signoffConfigurations).on(
						QSignoffConfigurations.signoffConfigurations.signoffConfigurationBlueprintId.eq(QArtifacts.artifacts.artifactBlueprintId)
								.and(QSignoffConfigurations.signoffConfigurations.signoffConfigurationVersionId.eq(QArtifacts.artifacts.artifactVersionId))
								.and(QSignoffs.signoffs.signoffStepId.eq(QSignoffConfigurations.signoffConfigurations.signoffConfigurationStepId))
				);
	}

	/**
	 * make_interval receives years, months, weeks and days in that order, each read from the
	 * sign-off's recurrence configuration and cast to int. For example, months 1 and days 2 with
	 * the others 0 adds 1 month 2 days to the status date.
	 */
	private SQLQuery<?> buildSelectSignoffIdToResetQuery() {
		// Status date of the sign-off plus its recurrence interval
		DateTemplate<Date> nextOccurrenceExpr = Expressions.dateTemplate(Date.class, "{0s} + {1s}",
				QueryBuilderUtils.castToDate(QueryBuilderUtils.jsonString(QSignoffs.signoffs.signoffJson, "statusDate")),
				Expressions.stringTemplate("make_interval({0s}, {1s}, {2s}, {3s})",
						QueryBuilderUtils.castToInt(QueryBuilderUtils.jsonObject(QSignoffs.signoffs.signoffJson, "configuration", "recurrenceConfiguration", "years")),
						QueryBuilderUtils.castToInt(QueryBuilderUtils.jsonObject(QSignoffs.signoffs.signoffJson, "configuration", "recurrenceConfiguration", "months")),
						QueryBuilderUtils.castToInt(QueryBuilderUtils.jsonObject(QSignoffs.signoffs.signoffJson, "configuration", "recurrenceConfiguration", "weeks")),
						QueryBuilderUtils.castToInt(QueryBuilderUtils.jsonObject(QSignoffs.signoffs.signoffJson, "configuration", "recurrenceConfiguration", "days"))
				)
		);
		// A sign-off is due when it is on the step named in its artifact's status, its status is
		// APPROVED, its recurrence activated flag reads as the text true, and today is on or after
		// its next occurrence. The current time is taken in Java when the query is built and cast
		// to a date, so time of day plays no part. For example, with status date D and a 1-month
		// interval, the sign-off is due from D plus 1 month onward.
		return sqlQueryFactory.select(
						QArtifacts.artifacts.artifactBlueprintId,
						QArtifacts.artifacts.artifactVersionId,
						QSignoffs.signoffs.signoffArtifactId,
						QSignoffs.signoffs.signoffStepId
				)
				.from(QSignoffs.signoffs)
				.join(QArtifacts.artifacts).on(QArtifacts.artifacts.artifactId.eq(QSignoffs.signoffs.signoffArtifactId))
				.where(
						QSignoffs.signoffs.signoffStepId.eq(QueryBuilderUtils.jsonString(QArtifacts.artifacts.artifactJson, "status", "stepId"))
								.and(QueryBuilderUtils.jsonString(QSignoffs.signoffs.signoffJson, "status").eq("APPROVED"))
								.and(QueryBuilderUtils.jsonString(QSignoffs.signoffs.signoffJson, "configuration", "recurrenceConfiguration", "activated").eq("true"))
								.and(QueryBuilderUtils.castToDate(Expressions.constant(DateUtils.now())).goe(nextOccurrenceExpr))
				);
	}

	/**
	 * Lets sqlSave match on the ids carried by the item itself.
	 */
	private static BooleanExpression buildWhereCond(Signoff item) {
		return buildWhereCond(item.signoffId);
	}

	/**
	 * A sign-off is identified by the pair of artifact id and step id, and both must match.
	 */
	private static BooleanExpression buildWhereCond(SignoffId signoffId) {
		return QSignoffs.signoffs.signoffArtifactId.eq(signoffId.artifactId)
				.and(QSignoffs.signoffs.signoffStepId.eq(signoffId.stepId));
	}
}
