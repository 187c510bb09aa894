/*
 * Maps each JDBC result row to a UserConfiguration by deserializing a single JSON text column,
 * ignoring all other columns.
 */
package com.daltetra.gh.core.storage.sql.user_config;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.user_config.UserConfiguration;
import com.daltetra.gh.core.storage.sql.model.QUserConfiguration;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

@Service
public class UserConfigurationRowMapper implements RowMapper<UserConfiguration> {

    @Override
    public UserConfiguration mapRow(ResultSet rs, int rowNum) throws SQLException {
        // The column label is taken from the QueryDSL path's metadata rather than a hard-coded
        // string, so it follows the generated table model.
        return JSON.parse(rs.getString(ColumnMetadata.getName(QUserConfiguration.userConfiguration.userConfigurationJson)), UserConfiguration.class);
    }

}
