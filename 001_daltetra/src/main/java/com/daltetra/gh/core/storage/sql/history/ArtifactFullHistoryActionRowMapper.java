/*
 * Turns one joined row, holding a history action and two artifact snapshots, into an
 * ArtifactFullHistoryAction. The constructor builds two snapshot mappers, one per column prefix.
 * It then joins the timeline columns and each mapper's column list into the public columns array,
 * so a query selecting that array supplies every column mapRow reads. mapRow parses the action
 * JSON and lets each snapshot mapper read its own prefixed columns. A side whose artifact JSON
 * column is SQL NULL comes back as null.
 */
package com.daltetra.gh.core.storage.sql.history;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.models.history.HistoryAction;
import com.daltetra.gh.core.models.history.artifact.ArtifactFullHistoryAction;
import com.daltetra.gh.core.storage.sql.model.QArtifactsTimelineAtAction;
import com.querydsl.core.types.Expression;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

public class ArtifactFullHistoryActionRowMapper implements RowMapper<ArtifactFullHistoryAction> {
   private final EnrichedArtifactWithoutPermissionsAtTimestampRowMapper enrichedArtifactWithoutPermissionsAtTimestampAfterRowMapper;
   private final EnrichedArtifactWithoutPermissionsAtTimestampRowMapper enrichedArtifactWithoutPermissionsAtTimestampBeforeRowMapper;
   
   /**
    * Holds four timeline columns first, then the after mapper's columns, then the before mapper's;
    * the field is assigned once, in the constructor.
    */
   public final Expression<?>[] columns;
   
   /**
    * The two prefixes should differ: both mappers read the same artifact columns, so equal
    * prefixes would make the after and before snapshots read identical result-set names.
    */
   public ArtifactFullHistoryActionRowMapper(String afterPrefix, String beforePrefix) {
      enrichedArtifactWithoutPermissionsAtTimestampAfterRowMapper = new EnrichedArtifactWithoutPermissionsAtTimestampRowMapper(afterPrefix);
      enrichedArtifactWithoutPermissionsAtTimestampBeforeRowMapper = new EnrichedArtifactWithoutPermissionsAtTimestampRowMapper(beforePrefix);
      
      List<Expression> columnsBuilder = new ArrayList<>();      
      columnsBuilder.add(QArtifactsTimelineAtAction.artifactsTimelineAtAction.historyActionJson);
      columnsBuilder.add(QArtifactsTimelineAtAction.artifactsTimelineAtAction.artifactId);
      columnsBuilder.add(QArtifactsTimelineAtAction.artifactsTimelineAtAction.foreignEntity);
      columnsBuilder.add(QArtifactsTimelineAtAction.artifactsTimelineAtAction._revisionTimestamp);
      columnsBuilder.addAll(Arrays.asList(enrichedArtifactWithoutPermissionsAtTimestampAfterRowMapper.columns));
      columnsBuilder.addAll(Arrays.asList(enrichedArtifactWithoutPermissionsAtTimestampBeforeRowMapper.columns));
      columns = columnsBuilder.toArray(new Expression<?>[0]);
   }
   
   @Override
   public ArtifactFullHistoryAction mapRow(ResultSet rs, int rowNum) throws SQLException {      
      // Only id, user and type are taken from the parsed action; the timestamp comes from the
      // revision column instead.
      HistoryAction historyAction = JSON.parse(rs.getString(ColumnMetadata.getName(QArtifactsTimelineAtAction.artifactsTimelineAtAction.historyActionJson)), HistoryAction.class);
      // Each side returns null, without parsing anything, when its prefixed artifact JSON column
      // is SQL NULL.
      EnrichedArtifactWithoutPermissions after = enrichedArtifactWithoutPermissionsAtTimestampAfterRowMapper.mapRowExpectingNullArtifactWithPrefix(rs);
      EnrichedArtifactWithoutPermissions before = enrichedArtifactWithoutPermissionsAtTimestampBeforeRowMapper.mapRowExpectingNullArtifactWithPrefix(rs);
  
      // The revision timestamp becomes epoch milliseconds via getTime. The flag is true only for
      // 1, so 0, 2 or SQL NULL (which getInt reads as 0) all give false.
      return ArtifactFullHistoryAction.build(
            historyAction.id,
            rs.getTimestamp(ColumnMetadata.getName(QArtifactsTimelineAtAction.artifactsTimelineAtAction._revisionTimestamp)).getTime(), 
            historyAction.user,
            historyAction.type,
            rs.getInt(ColumnMetadata.getName(QArtifactsTimelineAtAction.artifactsTimelineAtAction.foreignEntity)) == 1, // boolean flag read as an integer
            after, 
            before);
   }
}
