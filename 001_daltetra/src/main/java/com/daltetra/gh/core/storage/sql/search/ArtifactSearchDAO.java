/*
 * Searches current artifacts through the partialEnrichedArtifacts relation, giving
 * AbstractArtifactSearchDAO that relation's columns and then chaining the base-class builders for
 * source, filters and sort into a query mapped to PartialEnrichedArtifact objects. searchStream
 * returns the rows lazily and can resume after a given artifact id by numbering the rows in a
 * common table expression. searchCount reuses the same source and filter steps with a count
 * projection. Both return an empty result without touching the database when the search source is
 * empty or the filters rule out every row, and both log DataAccessException and rethrow it as
 * DataStoreIOException.
 */
package com.daltetra.gh.core.storage.sql.search;

import static com.daltetra.gh.core.storage.sql.model.QPartialEnrichedArtifacts.partialEnrichedArtifacts;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.all;
import static com.querydsl.core.types.dsl.Expressions.numberTemplate;
import static com.querydsl.sql.SQLExpressions.select;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSort;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig.ArtifactSearchSource;
import com.daltetra.gh.core.storage.search.IArtifactSearchDAO;
import com.daltetra.gh.core.storage.sql.artifacts.PartialEnrichedArtifactRowMapper;
import com.google.common.annotations.VisibleForTesting;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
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

    /**
     * Reads the columns selected by enrichQueryWithPartialEnrichedArtifactProjection.
     */
    @Autowired
    private PartialEnrichedArtifactRowMapper partialEnrichedArtifactRowMapper;

    @Override
    protected RelationalPathBase<?> getRelationalPathBase() {
        return partialEnrichedArtifacts;
    }

    @Override
    protected StringPath getArtifactIdPath() {
        return partialEnrichedArtifacts.artifactId;
    }

    @Override
    protected StringExpression getArtifactBlueprintIdPath() {
        return partialEnrichedArtifacts.artifactBlueprintId;
    }

    @Override
    protected StringExpression getArtifactVersionIdPath() {
        return partialEnrichedArtifacts.artifactVersionId;
    }

    @Override
    protected Expression<Object> getArtifactJsonWithoutRelationshipsPath() {
        return partialEnrichedArtifacts.artifactJsonWithoutRelationships;
    }

    @Override
    protected Expression<Object> getArtifactJsonWithRelationshipsPath() {
        return partialEnrichedArtifacts.artifactJsonWithRelationships;
    }

    @Override
    protected Expression<Object> getBlueprintVersionJsonPath() {
        return partialEnrichedArtifacts.blueprintVersionJson;
    }

    @Override
    protected Expression<Object> getSignoffsPath() {
        return partialEnrichedArtifacts.signoffs;
    }

    @Override
    protected StringPath getUserMappingUserLoginPath() {
        return partialEnrichedArtifacts.userMappingUserLogin;
    }

    @Override
    protected StringPath getGroupMappingGroupNamePath() {
        return partialEnrichedArtifacts.groupMappingGroupName;
    }

    @Override
    protected StringPath getGlobalApiKeyMappingApiKeyIdPath() {
        return partialEnrichedArtifacts.globalApiKeyMappingApiKeyId;
    }

    /**
     * The timestamp is ignored: searches through this class always read the current relation.
     */
    @Override
    protected Expression<?> getFromExpressionClause(@Nullable Long timestamp) {
        return partialEnrichedArtifacts;
    }

    /**
     * The try block covers only building and opening the stream; exceptions raised later, while
     * the caller consumes the stream, are not caught or wrapped here.
     */
    @Override
    public Stream<PartialEnrichedArtifact> searchStream(ArtifactSearchSource artifactSearchSource,
                                                        @Nullable List<ArtifactFilter> artifactFilters,
                                                        @Nullable ArtifactSearchSort artifactSearchSort,
                                                        @Nullable String lastArtifactId) throws IOException {
        // Short-circuits to an empty stream so no query is sent when the result is already known
        // to be empty.
        if (artifactSearchSource.isSearchSourceEmpty() || doArtifactFiltersImplyEmptyResultSet(artifactFilters)) {
            return Stream.empty();
        }
        try {
            SQLQuery<?> sqlQuery = buildSqlQuery(artifactSearchSource, artifactFilters, artifactSearchSort, lastArtifactId);
            return querydslJdbcTemplate.queryForStream(sqlQuery, partialEnrichedArtifactRowMapper);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Mutates one query in a fixed order: source, filters with no timestamp, sort, then the
     * projection last, whose select sets the columns the row mapper reads.
     */
    @VisibleForTesting
    public SQLQuery<?> buildSqlQuery(ArtifactSearchSource artifactSearchSource,
                                     List<ArtifactFilter> artifactFilters,
                                     @Nullable ArtifactSearchSort artifactSearchSort,
                                     @Nullable String lastArtifactId) {
        SQLQuery<?> sqlQuery = buildQueryWithArtifactSource(artifactSearchSource, null);
        enrichQueryWithFilters(sqlQuery, artifactFilters, null);
        enrichQueryWithSort(sqlQuery, artifactSearchSort);
        enrichQueryWithPartialEnrichedArtifactProjection(sqlQuery);

        if (StringUtils.isNotBlank(lastArtifactId)) {
            // keep only the rows after the one holding lastArtifactId, in the query's order
            SQLQuery<?> baseQuery = sqlQuery;
            // The base CTE holds the sorted and projected query, and the rowNumber CTE adds
            // row_number() over () with no ORDER BY, so rows are numbered in the order base emits
            // them; the outer query keeps rows numbered above the lastArtifactId row. Example:
            // base yields A, B, C, D numbered 1 to 4, and lastArtifactId "B" gives 2, so C and D
            // are returned. If the id is not found, the scalar subquery is NULL and the comparison
            // drops every row; the id must match at most one row.
            PathBuilder<Tuple> baseQueryPath = new PathBuilder<>(Tuple.class, "base");
            PathBuilder<Tuple> rowNumberPath = new PathBuilder<>(Tuple.class, "rowNumber");
            // This alias is reused in the WHERE clause, and "artifact_id" must be a column name
            // exposed by the projection.
            String rowNumberColumn = "row_number";
            sqlQuery = sqlQueryFactory.query()
                    .with(baseQueryPath, baseQuery)
                    .with(rowNumberPath, select(all(baseQueryPath), numberTemplate(Long.class, "row_number() over()").as(rowNumberColumn)).from(baseQueryPath))
                    .select(all(rowNumberPath))
                    .from(rowNumberPath)
                    .where(rowNumberPath.getComparable(rowNumberColumn, Long.class)
                            .gt(select(rowNumberPath.getComparable(rowNumberColumn, Long.class))
                                    .from(rowNumberPath)
                                    .where(rowNumberPath.getString("artifact_id").eq(lastArtifactId))));
        }

        return sqlQuery;
    }

    /**
     * Uses the same source and filter steps as buildSqlQuery but no sort or projection;
     * select(count()) makes the query return a single Long.
     */
    @Override
    public long searchCount(ArtifactSearchSource artifactSearchSource, @Nullable List<ArtifactFilter> artifactFilters) throws IOException {
        if (artifactSearchSource.isSearchSourceEmpty() || doArtifactFiltersImplyEmptyResultSet(artifactFilters)) {
            return 0L;
        }
        try {
            SQLQuery<?> sqlQuery = buildQueryWithArtifactSource(artifactSearchSource, null);
            enrichQueryWithFilters(sqlQuery, artifactFilters, null);
            sqlQuery.select(SQLExpressions.count());
            return querydslJdbcTemplate.queryForObject(sqlQuery, Long.class);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    private void enrichQueryWithPartialEnrichedArtifactProjection(SQLQuery<?> sqlQuery) {
        sqlQuery.select(PartialEnrichedArtifactRowMapper.COLUMNS);
    }
}
