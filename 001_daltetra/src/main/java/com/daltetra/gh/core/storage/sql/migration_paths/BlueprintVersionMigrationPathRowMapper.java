/*
 * Turns one result row into a BlueprintVersionMigrationPath by parsing the JSON column with the
 * shared JSON helper, looking the column up by the name held in the table's Querydsl metadata.
 */
package com.daltetra.gh.core.storage.sql.migration_paths;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionMigrationPaths;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

@Service
public class BlueprintVersionMigrationPathRowMapper implements RowMapper<BlueprintVersionMigrationPath> {

    @Override
    public BlueprintVersionMigrationPath mapRow(ResultSet rs, int rowNum) throws SQLException {
        // If a select lacks this column, getString throws SQLException.
        return JSON.parse(
                rs.getString(ColumnMetadata.getName(QBlueprintVersionMigrationPaths.blueprintVersionMigrationPaths.blueprintVersionMigrationJson)),
                BlueprintVersionMigrationPath.class
        );
    }
}
