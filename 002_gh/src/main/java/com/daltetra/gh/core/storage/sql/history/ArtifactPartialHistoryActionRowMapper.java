/*
 * A Spring RowMapper that turns one result row into an ArtifactAndHistoryActionEntry. It reads the
 * history action id, the artifact id and the foreign entity columns, each by its querydsl column
 * name.
 */
package com.daltetra.gh.core.storage.sql.history;

import com.daltetra.gh.core.models.history.artifact.ArtifactAndHistoryActionEntry;
import com.daltetra.gh.core.storage.sql.model.QAllActionChanges;
import com.daltetra.gh.core.storage.sql.model.QHistoryActions;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ArtifactPartialHistoryActionRowMapper implements RowMapper<ArtifactAndHistoryActionEntry> {

    @Override
    public ArtifactAndHistoryActionEntry mapRow(ResultSet rs, int rowNum) throws SQLException {
        // The foreign entity flag is true only when the column holds exactly 1; 0, any other
        // number, or SQL NULL (which getInt reads as 0) give false.
        return ArtifactAndHistoryActionEntry.build(
                rs.getLong(ColumnMetadata.getName(QHistoryActions.historyActions.historyActionId)),
                rs.getString(ColumnMetadata.getName(QAllActionChanges.allActionChanges.artifactId)),
                rs.getInt(ColumnMetadata.getName(QAllActionChanges.allActionChanges.foreignEntity)) == 1
        );
    }
}
