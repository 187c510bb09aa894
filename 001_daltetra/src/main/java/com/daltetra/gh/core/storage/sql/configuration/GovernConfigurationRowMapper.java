/*
 * Rebuilds a GovernConfiguration from one result row by parsing the JSON column, whose name is
 * read from the query model's column metadata so it matches the column the DAO selects.
 */
package com.daltetra.gh.core.storage.sql.configuration;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.configuration.GovernConfiguration;
import com.daltetra.gh.core.storage.sql.model.QGovernConfiguration;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class GovernConfigurationRowMapper implements RowMapper<GovernConfiguration> {
  @Override
  public GovernConfiguration mapRow(ResultSet rs, int rowNum) throws SQLException {
    GovernConfiguration governConfiguration = JSON.parse(rs.getString( ColumnMetadata.getName(QGovernConfiguration.governConfiguration.configurationItemJson)), GovernConfiguration.class);
    return governConfiguration;
  }
}
