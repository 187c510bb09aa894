/*
 * Builds an EnrichedSignoff from one result row by parsing two JSON text columns, the signoff
 * document and its configuration document, and pairing them. Both column names come from the
 * QueryDSL table metadata, so any query fed to this mapper must select those columns under their
 * metadata names.
 */
package com.daltetra.gh.core.storage.sql.signoff;

import static com.querydsl.sql.ColumnMetadata.getName;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.signoff.EnrichedSignoff;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.storage.sql.model.QSignoffConfigurations;
import com.daltetra.gh.core.storage.sql.model.QSignoffs;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

@Service
public class EnrichedSignoffRowMapper implements RowMapper<EnrichedSignoff> {

    private final String SIGNOFF_JSON_COLUMN_NAME = getName(QSignoffs.signoffs.signoffJson);
    private final String SIGNOFF_CONFIGURATION_JSON_COLUMN_NAME = getName(QSignoffConfigurations.signoffConfigurations.signoffConfigurationJson);

    @Override
    public EnrichedSignoff mapRow(ResultSet rs, int rowNum) throws SQLException {
        // The configuration JSON is parsed first and passed as the first argument. In SignoffDAO's
        // select this column comes from a left join, so it can be SQL NULL when no configuration
        // row matched.
        return EnrichedSignoff.build(
            JSON.parse(rs.getString(SIGNOFF_CONFIGURATION_JSON_COLUMN_NAME), SignoffConfiguration.class),
            JSON.parse(rs.getString(SIGNOFF_JSON_COLUMN_NAME), Signoff.class));
    }
}
