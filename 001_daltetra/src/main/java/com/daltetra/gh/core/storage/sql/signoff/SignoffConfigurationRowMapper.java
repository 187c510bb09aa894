/*
 * Turns each result row into a SignoffConfiguration by reading one column, the configuration JSON,
 * as text and parsing it. Other columns in the row are ignored, so any query fed to this mapper
 * must select that column under its metadata name.
 */
package com.daltetra.gh.core.storage.sql.signoff;

import static com.querydsl.sql.ColumnMetadata.getName;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.storage.sql.model.QSignoffConfigurations;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

@Service
public class SignoffConfigurationRowMapper implements RowMapper<SignoffConfiguration> {

    /**
     * Resolved from the generated table metadata when the bean is created, not hard-coded.
     */
    private final String JSON_COLUMN_NAME = getName(QSignoffConfigurations.signoffConfigurations.signoffConfigurationJson);

    @Override
    public SignoffConfiguration mapRow(ResultSet rs, int rowNum) throws SQLException {
        return JSON.parse(rs.getString(JSON_COLUMN_NAME), SignoffConfiguration.class);
    }
}
