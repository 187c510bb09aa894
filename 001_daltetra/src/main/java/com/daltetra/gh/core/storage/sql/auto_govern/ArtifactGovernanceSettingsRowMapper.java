/*
 * Turns a result row into an ArtifactAutoGovernanceConfiguration by parsing the settings JSON
 * column, and reads no other column.
 */
package com.daltetra.gh.core.storage.sql.auto_govern;

import static com.daltetra.gh.core.storage.sql.model.QArtifactGovernanceSettings.artifactGovernanceSettings;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfiguration;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ArtifactGovernanceSettingsRowMapper implements RowMapper<ArtifactAutoGovernanceConfiguration> {
    /**
     * Resolved once from the QueryDSL metadata when the class loads, so queries must return the
     * JSON column under this exact name.
     */
    private static final String ARTIFACT_AUTO_GOVERN_CONFIG_JSON_COLUMN_NAME = ColumnMetadata.getName(artifactGovernanceSettings.artifactGovernanceSettingsJson);

    @Override
    public ArtifactAutoGovernanceConfiguration mapRow(ResultSet rs, int rowNum) throws SQLException {
        // rowNum is not used; each row becomes one configuration parsed from its JSON.
        return JSON.parse(rs.getString(ARTIFACT_AUTO_GOVERN_CONFIG_JSON_COLUMN_NAME), ArtifactAutoGovernanceConfiguration.class);
    }
}
