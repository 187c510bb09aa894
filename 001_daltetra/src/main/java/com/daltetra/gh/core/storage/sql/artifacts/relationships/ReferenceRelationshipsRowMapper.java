/*
 * Builds a ReferenceRelationship from a result row by parsing the relationship JSON column, whose
 * name is taken from the QueryDSL column metadata.
 */
package com.daltetra.gh.core.storage.sql.artifacts.relationships;

import static com.daltetra.gh.core.storage.sql.model.QReferenceRelationships.referenceRelationships;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.relationships.ReferenceRelationship;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

@Service
public class ReferenceRelationshipsRowMapper implements RowMapper<ReferenceRelationship> {
    @Override
    public ReferenceRelationship mapRow(ResultSet rs, int rowNum) throws SQLException {
        // Only this column is read, looked up by its own name, so a query must select it without
        // an alias; rowNum is ignored.
        final ReferenceRelationship r = JSON.parse(rs.getString(ColumnMetadata.getName(referenceRelationships.referenceRelationshipJson)), ReferenceRelationship.class);
        return r;
    }

}
