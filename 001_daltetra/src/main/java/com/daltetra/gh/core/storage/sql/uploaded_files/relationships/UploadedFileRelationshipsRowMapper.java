package com.daltetra.gh.core.storage.sql.uploaded_files.relationships;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.relationships.UploadedFileRelationship;
import com.daltetra.gh.core.storage.sql.model.QUploadedFileRelationships;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * This class is used to convert SQL result into {@link UploadedFileRelationship} java object
 */
@Service
public class UploadedFileRelationshipsRowMapper implements RowMapper<UploadedFileRelationship> {
    @Override
    public UploadedFileRelationship mapRow(ResultSet rs, int rowNum) throws SQLException {
        // Only the JSON column is read, under its metadata name.
        return JSON.parse(rs.getString(ColumnMetadata.getName(QUploadedFileRelationships.uploadedFileRelationships.uploadedFileRelationshipJson)), UploadedFileRelationship.class);
    }
}
