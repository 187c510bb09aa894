/*
 * Rebuilds a CustomPage from a result row by parsing the JSON column named in the query model, the
 * only column the DAO's select returns. It is registered as a Spring service bean, which the DAO's
 * autowired field can receive.
 */
package com.daltetra.gh.core.storage.sql.custom_pages;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.storage.sql.model.QCustomPages;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

@Service
public class CustomPageRowMapper implements RowMapper<CustomPage> {
  @Override
  public CustomPage mapRow(ResultSet rs, int rowNum) throws SQLException {
    CustomPage customPage = JSON.parse(rs.getString( ColumnMetadata.getName(QCustomPages.customPages.customPageJson)), CustomPage.class);
    return customPage;
  }
}
