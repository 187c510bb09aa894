/*
 * Turns a result row into an UploadedFileDesc by parsing the JSON in the uploaded-file JSON
 * column, for both plain selects and insert results returned through a returning clause.
 */
package com.daltetra.gh.core.storage.sql.uploaded_files;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.uploaded_files.UploadedFileDesc;
import com.daltetra.gh.core.storage.sql.model.QUploadedFiles;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * This class is used to convert SQL result into {@link UploadedFileDesc} java object
 */
@Service
public class UploadedFileDescRowMapper implements RowMapper<UploadedFileDesc> {

    @Override
    public UploadedFileDesc mapRow(ResultSet resultSet, int i) throws SQLException {
        // Only that column is read by name, so the query must select it; other columns are
        // ignored.
        return JSON.parse(resultSet.getString(ColumnMetadata.getName(QUploadedFiles.uploadedFiles.uploadedFileJson)), UploadedFileDesc.class);
    }

}
