/*
 * Serves artifact searches from the partial-enriched-artifacts table by pointing the inherited
 * query-building hooks at that table's columns, then running either a row query or a count. For a
 * row search, buildSqlQuery applies the inherited source, filter and sort steps in turn and sets
 * the row projection. When a last artifact id is given, it wraps the result so paging resumes
 * after that artifact. searchStream and searchCount skip the database entirely when the source is
 * empty or the filters already rule out every row. They log data-access failures and rethrow them
 * as DataStoreIOException.
 */
package com.daltetra.gh.core.storage.sql.search;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSort;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.storage.search.IArtifactSearchDAO;
import com.daltetra.gh.core.storage.sql.artifacts.PartialEnrichedArtifactRowMapper;
import com.daltetra.gh.core.storage.sql.model.QPartialEnrichedArtifacts;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.google.common.annotations.VisibleForTesting;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.PathBuilder;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.RelationalPathBase;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;

@Service
public class ArtifactSearchDAO extends AbstractArtifactSearchDAO implements IArtifactSearchDAO {

	private static final DKULogger logger = DKULogger.getLogger("gh.storage.artifact-search");

	@Autowired
	private PartialEnrichedArtifactRowMapper partialEnrichedArtifactRowMapper;

	/**
	 * Each path getter below points the inherited query building at a column of the same
	 * partial-enriched-artifacts table: ids, the JSON documents and the user, group and API-key
	 * mapping columns.
	 */
	@Override
	protected RelationalPathBase<?> getRelationalPathBase() {
		return QPartialEnrichedArtifacts.partialEnrichedArtifacts;
	}

	@Override
	protected StringPath getArtifactIdPath() {
		return QPartialEnrichedArtifacts.partialEnrichedArtifacts.artifactId;
	}

	@Override
	protected StringExpression getArtifactBlueprintIdPath() {
		return QPartialEnrichedArtifacts.partialEnrichedArtifacts.artifactBlueprintId;
	}

	@Override
	protected StringExpression getArtifactVersionIdPath() {
		return QPartialEnrichedArtifacts.partialEnrichedArtifacts.artifactVersionId;
	}

	@Override
	protected Expression<Object> getArtifactJsonWithoutRelationshipsPath() {
		return QPartialEnrichedArtifacts.partialEnrichedArtifacts.artifactJsonWithoutRelationships;
	}

	@Override
	protected Expression<Object> getArtifactJsonWithRelationshipsPath() {
		return QPartialEnrichedArtifacts.partialEnrichedArtifacts.artifactJsonWithRelationships;
	}

	@Override
	protected Expression<Object> getBlueprintVersionJsonPath() {
		return QPartialEnrichedArtifacts.partialEnrichedArtifacts.blueprintVersionJson;
	}

	@Override
	protected Expression<Object> getSignoffsPath() {
		return QPartialEnrichedArtifacts.partialEnrichedArtifacts.signoffs;
	}

	@Override
	protected StringPath getUserMappingUserLoginPath() {
		return QPartialEnrichedArtifacts.partialEnrichedArtifacts.userMappingUserLogin;
	}

	@Override
	protected StringPath getGroupMappingGroupNamePath() {
		return QPartialEnrichedArtifacts.partialEnrichedArtifacts.groupMappingGroupName;
	}

	@Override
	protected StringPath getGlobalApiKeyMappingApiKeyIdPath() {
		return QPartialEnrichedArtifacts.partialEnrichedArtifacts.globalApiKeyMappingApiKeyId;
	}

	/**
	 * The timestamp is ignored, so every query reads the table as it currently stands, whatever
	 * point in time the caller passes.
	 */
	@Override
	protected Expression<?> getFromExpressionClause(@Nullable Long timestamp) {
		return QPartialEnrichedArtifacts.partialEnrichedArtifacts;
	}

	@Override
	public Stream<PartialEnrichedArtifact> searchStream(ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource, @Nullable List<ArtifactFilter> artifactFilters, @Nullable ArtifactSearchSort artifactSearchSort, @Nullable String lastArtifactId) throws IOException {
		// An empty source or filters that cannot match give an empty stream at once, so no query
		// is built or sent.
		if (artifactSearchSource.isSearchSourceEmpty() || doArtifactFiltersImplyEmptyResultSet(artifactFilters))
			return Stream.empty();

		try {
			SQLQuery<?> sqlQuery = buildSqlQuery(artifactSearchSource, artifactFilters, artifactSearchSort, lastArtifactId);
			// Only failures thrown while building or opening the query reach the catch below,
			// where they are logged and rethrown as DataStoreIOException.
			return querydslJdbcTemplate.queryForStream(sqlQuery, partialEnrichedArtifactRowMapper);
		} catch (DataAccessException e) {
			logger.error("Cannot reach Daltetra Govern database", e);
			throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
		}
	}

	/**
	 * The steps run in this order: source, filters, sort, projection. The paging wrapper comes
	 * last because it numbers the rows of the fully sorted and projected query. The timestamp
	 * passed to the source and filter steps is null.
	 */
	@VisibleForTesting
	public SQLQuery<?> buildSqlQuery(ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource, List<ArtifactFilter> artifactFilters, @Nullable ArtifactSearchSort artifactSearchSort, @Nullable String lastArtifactId) {
		SQLQuery<?> sqlQuery = buildQueryWithArtifactSource(artifactSearchSource, null);
		enrichQueryWithFilters(sqlQuery, artifactFilters, null);
		enrichQueryWithSort(sqlQuery, artifactSearchSort);
		enrichQueryWithPartialEnrichedArtifactProjection(sqlQuery);

		if (StringUtils.isNotBlank(lastArtifactId)) {
			// Number the rows of the sorted result and keep only those after the row of the last returned artifact
			SQLQuery<?> baseQuery = sqlQuery;
			PathBuilder<Tuple> baseQueryPath = new PathBuilder<>(Tuple.class, "base");
			PathBuilder<Tuple> rowNumberPath = new PathBuilder<>(Tuple.class, "rowNumber");
			String rowNumberColumn = "row_number";
			// The base query becomes a CTE named base and a numbered copy a CTE named rowNumber.
			// With its empty window, row_number() over() numbers rows in the order they come out
			// of base. For example, if base yields A, B, C, D and lastArtifactId is B, B gets 2
			// and only C and D are kept. If the id is not in the result, the subquery gives no
			// value, the comparison is never true, and no rows come back.
			sqlQuery = sqlQueryFactory.query()
				.with(baseQueryPath, baseQuery)
				.with(rowNumberPath, SQLExpressions
					.select(
						QueryBuilderUtils.allStar(baseQueryPath),
						Expressions.numberTemplate(Long.class, "row_number() over()").as(rowNumberColumn)
					)
					.from(baseQueryPath)
				)
				.select(QueryBuilderUtils.allStar(rowNumberPath))
				.from(rowNumberPath)
				.where(rowNumberPath.getComparable(rowNumberColumn, Long.class)
					.gt(SQLExpressions
						.select(rowNumberPath.getComparable(rowNumberColumn, Long.class))
						.from(rowNumberPath)
						.where(rowNumberPath.getString("artifact_id").eq(lastArtifactId))
					)
				);
		}
		return sqlQuery;
	}

	@Override
	public long searchCount(ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource, @Nullable List<ArtifactFilter> artifactFilters) throws IOException {
		// The same short-circuit as searchStream, returning a count of 0 instead of an empty
		// stream.
		if (artifactSearchSource.isSearchSourceEmpty() || doArtifactFiltersImplyEmptyResultSet(artifactFilters))
			return 0;

		try {
			// This uses the same source and filters as the row search but no sort, projection or
			// paging, because only the count of matching rows is needed.
			SQLQuery<?> sqlQuery = buildQueryWithArtifactSource(artifactSearchSource, null);
			enrichQueryWithFilters(sqlQuery, artifactFilters, null);
			sqlQuery.select(SQLExpressions.count());
			return querydslJdbcTemplate.queryForObject(sqlQuery, Long.class);
		} catch (DataAccessException e) {
			logger.error("Cannot reach Daltetra Govern database", e);
			throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
		}
	}

	/**
	 * Replaces the select list with the exact columns the row mapper reads.
	 */
	private void enrichQueryWithPartialEnrichedArtifactProjection(SQLQuery<?> sqlQuery) {
		sqlQuery.select(PartialEnrichedArtifactRowMapper.COLUMNS);
	}

}
