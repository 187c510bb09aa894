/*
 * Maps a blueprint-version history row to a HistoryField. The blueprint id and version id come
 * from fixed columns of the blueprint versions history table. The field id and labels are read
 * from column names given to the constructor, so a query can alias those two columns freely.
 */
package com.daltetra.gh.core.storage.sql.history;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.history.HistoryField;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionsHistory;
import com.google.gson.reflect.TypeToken;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

public class HistoryFieldRowMapper implements RowMapper<HistoryField> {
  private final String historyFieldFieldId;
  private final String historyFieldLabels;
  
  /**
   * Both arguments are plain result-set column labels, used as they are with no prefixing.
   */
  public HistoryFieldRowMapper(String historyFieldFieldId, String historyFieldLabels) {
    this.historyFieldFieldId = historyFieldFieldId;
    this.historyFieldLabels = historyFieldLabels;
  }
  
  @Override
  public HistoryField mapRow(ResultSet rs, int rowNum) throws SQLException {
    // The labels column holds a JSON array of strings, parsed through a TypeToken into a List of
    // String.
    return HistoryField.build(
        BlueprintVersionId.build(
          rs.getString(ColumnMetadata.getName(QBlueprintVersionsHistory.blueprintVersionsHistory.blueprintVersionBlueprintId)),
          rs.getString(ColumnMetadata.getName(QBlueprintVersionsHistory.blueprintVersionsHistory.blueprintVersionVersionId))
        ),
        rs.getString(historyFieldFieldId),
        JSON.parse(rs.getString(historyFieldLabels), new TypeToken<List<String>>() {})
    );
  }

}
