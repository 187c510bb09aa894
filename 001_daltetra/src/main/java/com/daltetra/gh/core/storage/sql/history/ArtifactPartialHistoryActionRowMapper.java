/*
 * Maps one partial global-timeline row to an ArtifactAndHistoryActionEntry from its action id,
 * artifact id and foreign-entity flag, reading each column by its unprefixed name.
 */
package com.daltetra.gh.core.storage.sql.history;

import com.daltetra.gh.core.models.history.artifact.ArtifactAndHistoryActionEntry;
import com.daltetra.gh.core.storage.sql.model.QPartialArtifactGlobalTimeline;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ArtifactPartialHistoryActionRowMapper implements RowMapper<ArtifactAndHistoryActionEntry> {
  @Override
  public ArtifactAndHistoryActionEntry mapRow(ResultSet rs, int rowNum) throws SQLException {
    // getLong yields 0 for a SQL NULL action id, and the flag is true only when the column holds
    // exactly 1.
    return ArtifactAndHistoryActionEntry.build(
      rs.getLong(ColumnMetadata.getName(QPartialArtifactGlobalTimeline.partialArtifactGlobalTimeline.historyActionId)),
      rs.getString(ColumnMetadata.getName(QPartialArtifactGlobalTimeline.partialArtifactGlobalTimeline.artifactId)),
      rs.getInt(ColumnMetadata.getName(QPartialArtifactGlobalTimeline.partialArtifactGlobalTimeline.foreignEntity)) == 1 // boolean flag read as an integer
    );
  }
}
