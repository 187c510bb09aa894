/*
 * Runs artifact searches against the state of artifacts at a past timestamp by giving
 * AbstractArtifactSearchDAO the columns of artifactsAtTimestamp, a relation built by
 * asFunctionExpression from a timestamp and an optional list of artifact ids. The base class
 * assembles queries from these paths, and getFromExpressionClause makes a timestamp mandatory for
 * them. listAtTimestamp skips the base-class builders, selects the columns its own row mapper
 * expects, and maps the rows directly. Database access failures are logged and rethrown as
 * DataStoreIOException.
 */
package com.daltetra.gh.core.storage.sql.search;

import static com.daltetra.gh.core.storage.sql.model.QArtifactsAtTimestamp.artifactsAtTimestamp;
import static com.daltetra.gh.core.storage.sql.model.QArtifactsAtTimestamp.asFunctionExpression;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.storage.search.IArtifactAtTimestampSearchDAO;
import com.daltetra.gh.core.storage.sql.history.EnrichedArtifactWithoutPermissionsAtTimestampRowMapper;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.RelationalPathBase;
import com.querydsl.sql.SQLQuery;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;

@Service
public class ArtifactAtTimestampSearchDAO extends AbstractArtifactSearchDAO implements IArtifactAtTimestampSearchDAO {
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.artifact-search-timestamp");

    /**
     * Each path override below points at a column of artifactsAtTimestamp, so the shared
     * base-class query code reads this timestamped relation instead of the live one.
     */
    @Override
    protected RelationalPathBase<?> getRelationalPathBase() {
        return artifactsAtTimestamp;
    }

    @Override
    protected StringPath getArtifactIdPath() {
        return artifactsAtTimestamp.artifactId;
    }

    @Override
    protected StringExpression getArtifactBlueprintIdPath() {
        return artifactsAtTimestamp.artifactBlueprintId;
    }

    @Override
    protected StringExpression getArtifactVersionIdPath() {
        return artifactsAtTimestamp.artifactVersionId;
    }

    @Override
    protected Expression<Object> getArtifactJsonWithoutRelationshipsPath() {
        return artifactsAtTimestamp.artifactJsonWithoutRelationships;
    }

    @Override
    protected Expression<Object> getArtifactJsonWithRelationshipsPath() {
        return artifactsAtTimestamp.artifactJsonWithRelationships;
    }

    @Override
    protected Expression<Object> getBlueprintVersionJsonPath() {
        return artifactsAtTimestamp.blueprintVersionJson;
    }

    @Override
    protected Expression<Object> getSignoffsPath() {
        return artifactsAtTimestamp.signoffs;
    }

    @Override
    protected StringPath getUserMappingUserLoginPath() {
        return artifactsAtTimestamp.userMappingUserLogin;
    }

    @Override
    protected StringPath getGroupMappingGroupNamePath() {
        return artifactsAtTimestamp.groupMappingGroupName;
    }

    @Override
    protected StringPath getGlobalApiKeyMappingApiKeyIdPath() {
        return artifactsAtTimestamp.globalApiKeyMappingApiKeyId;
    }

    /**
     * A null timestamp is rejected before any query is built; the artifact id argument is null
     * here, whereas listAtTimestamp passes its own list.
     */
    @Override
    protected Expression<?> getFromExpressionClause(@Nullable Long timestamp) {
        if (timestamp == null) {
            throw ErrorContext.iae("Cannot query history without a timestamp");
        }
        return asFunctionExpression(timestamp, null);
    }

    /**
     * A new row mapper is created per call, and its columns field supplies the SELECT list, so the
     * projection and the mapping always read the same columns.
     */
    @Override
    public List<EnrichedArtifactWithoutPermissions> listAtTimestamp(long timestamp, List<String> artifactIds) throws IOException {
        EnrichedArtifactWithoutPermissionsAtTimestampRowMapper rowMapper = new EnrichedArtifactWithoutPermissionsAtTimestampRowMapper();
        SQLQuery<Tuple> sqlQuery = sqlQueryFactory
                .select(rowMapper.columns)
                .from(asFunctionExpression(timestamp, artifactIds));
        // Only DataAccessException is logged and turned into DataStoreIOException; any other
        // runtime exception passes through unchanged.
        try {
            return querydslJdbcTemplate.query(sqlQuery, rowMapper);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }
}
