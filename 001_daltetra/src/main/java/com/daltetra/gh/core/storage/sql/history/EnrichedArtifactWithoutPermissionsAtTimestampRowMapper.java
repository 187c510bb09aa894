/*
 * Reads one artifact snapshot from a result set into an EnrichedArtifactWithoutPermissions:
 * blueprint, blueprint version, version trace, the artifact with relationships, signoffs, and the
 * user, group and API-key mapping values. A prefix given at construction goes through
 * QueryBuilderUtils.columnWithPrefix both when building the public columns array and when reading
 * by name. Several instances with different prefixes can therefore read side by side from one
 * joined row. The RowMapper entry point always parses. mapRowExpectingNullArtifactWithPrefix first
 * checks the artifact JSON column and yields null when it is SQL NULL.
 */
package com.daltetra.gh.core.storage.sql.history;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactDetails;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.storage.sql.model.QArtifactsAtTimestamp;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.google.gson.reflect.TypeToken;
import com.querydsl.core.types.Expression;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.Nullable;

import org.springframework.jdbc.core.RowMapper;

public class EnrichedArtifactWithoutPermissionsAtTimestampRowMapper implements RowMapper<EnrichedArtifactWithoutPermissions> {
  /**
   * May be null via the no-argument constructor; it is applied unchanged to every column name,
   * both in the constructor and in each read path.
   */
  private final String prefix;
  /**
   * Eight columns, in the same order as the values mapRow reads; a query must select them so the
   * names mapRow looks up exist.
   */
  public final Expression<?>[] columns;
  
   
   
  /**
   * Uses a null prefix, which is handed to columnWithPrefix like any other.
   */
  public EnrichedArtifactWithoutPermissionsAtTimestampRowMapper() {
    this(null);
  }
  
  public EnrichedArtifactWithoutPermissionsAtTimestampRowMapper(String prefix) {
    this.prefix = prefix;
    this.columns = new Expression<?>[] {
        QueryBuilderUtils.columnWithPrefix(this.prefix, QArtifactsAtTimestamp.artifactsAtTimestamp.blueprintJson),
        QueryBuilderUtils.columnWithPrefix(this.prefix, QArtifactsAtTimestamp.artifactsAtTimestamp.blueprintVersionJson),
        QueryBuilderUtils.columnWithPrefix(this.prefix, QArtifactsAtTimestamp.artifactsAtTimestamp.blueprintVersionTraceJson),
        QueryBuilderUtils.columnWithPrefix(this.prefix, QArtifactsAtTimestamp.artifactsAtTimestamp.artifactJsonWithRelationships),
        QueryBuilderUtils.columnWithPrefix(this.prefix, QArtifactsAtTimestamp.artifactsAtTimestamp.signoffs),
        QueryBuilderUtils.columnWithPrefix(this.prefix, QArtifactsAtTimestamp.artifactsAtTimestamp.userMappingUserLogin),
        QueryBuilderUtils.columnWithPrefix(this.prefix, QArtifactsAtTimestamp.artifactsAtTimestamp.groupMappingGroupName),
        QueryBuilderUtils.columnWithPrefix(this.prefix, QArtifactsAtTimestamp.artifactsAtTimestamp.globalApiKeyMappingApiKeyId),
    };
  }
  
  @Override
  public EnrichedArtifactWithoutPermissions mapRow(ResultSet rs, int rowNum) throws SQLException {
    // rowNum is ignored, and the artifact JSON is parsed with no null check first, unlike
    // mapRowExpectingNullArtifactWithPrefix.
    return mapRow(rs);
  }

  private EnrichedArtifactWithoutPermissions mapRow(ResultSet rs) throws SQLException {
    // Column names are recomputed from the prefix on each call, not cached. Each JSON column is
    // parsed into its model, and signoffs go through a Gson TypeToken so the list keeps its
    // Signoff element type. The three mapping columns are passed as raw strings to
    // EnrichedArtifactDetails.
    return EnrichedArtifactWithoutPermissions.build(
      JSON.parse(rs.getString(ColumnMetadata.getName(QueryBuilderUtils.columnWithPrefix(this.prefix, QArtifactsAtTimestamp.artifactsAtTimestamp.blueprintJson))), Blueprint.class),
      JSON.parse(rs.getString(ColumnMetadata.getName(QueryBuilderUtils.columnWithPrefix(this.prefix, QArtifactsAtTimestamp.artifactsAtTimestamp.blueprintVersionJson))), BlueprintVersion.class),
      JSON.parse(rs.getString(ColumnMetadata.getName(QueryBuilderUtils.columnWithPrefix(this.prefix, QArtifactsAtTimestamp.artifactsAtTimestamp.blueprintVersionTraceJson))), BlueprintVersionTrace.class),
      JSON.parse(rs.getString(ColumnMetadata.getName(QueryBuilderUtils.columnWithPrefix(this.prefix, QArtifactsAtTimestamp.artifactsAtTimestamp.artifactJsonWithRelationships))), Artifact.class),
      JSON.parse(rs.getString(ColumnMetadata.getName(QueryBuilderUtils.columnWithPrefix(this.prefix, QArtifactsAtTimestamp.artifactsAtTimestamp.signoffs))), new TypeToken<List<Signoff>>() {}),
      EnrichedArtifactDetails.build(
          rs.getString(ColumnMetadata.getName(QueryBuilderUtils.columnWithPrefix(this.prefix, QArtifactsAtTimestamp.artifactsAtTimestamp.userMappingUserLogin))),
          rs.getString(ColumnMetadata.getName(QueryBuilderUtils.columnWithPrefix(this.prefix, QArtifactsAtTimestamp.artifactsAtTimestamp.groupMappingGroupName))),
          rs.getString(ColumnMetadata.getName(QueryBuilderUtils.columnWithPrefix(this.prefix, QArtifactsAtTimestamp.artifactsAtTimestamp.globalApiKeyMappingApiKeyId)))
      )
    );
  }
  
  @Nullable
  public EnrichedArtifactWithoutPermissions mapRowExpectingNullArtifactWithPrefix(ResultSet rs) throws SQLException {
    // Only the artifact JSON column decides absence: when it is SQL NULL, the other seven columns
    // are not read at all, even if some hold values.
    if(rs.getString(ColumnMetadata.getName(QueryBuilderUtils.columnWithPrefix(this.prefix, QArtifactsAtTimestamp.artifactsAtTimestamp.artifactJsonWithRelationships))) == null) {
      return null;
    } else {
      return mapRow(rs);
    }
  }
}
