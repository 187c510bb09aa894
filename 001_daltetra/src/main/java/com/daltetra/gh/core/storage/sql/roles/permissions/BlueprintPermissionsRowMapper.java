/*
 * Turns each result row into a BlueprintPermissions object by parsing the blueprint permissions
 * JSON column; BlueprintPermissionsDAO uses it for single reads and listing.
 */
package com.daltetra.gh.core.storage.sql.roles.permissions;

import static com.daltetra.gh.core.storage.sql.model.QBlueprintPermissions.blueprintPermissions;
import static com.querydsl.sql.ColumnMetadata.getName;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

@Service
public class BlueprintPermissionsRowMapper implements RowMapper<BlueprintPermissions> {

	/**
	 * The column is looked up by its Querydsl metadata name, so the query must select that column;
	 * rowNum is not used.
	 */
	@Override
	public BlueprintPermissions mapRow(ResultSet rs, int rowNum) throws SQLException {
		return JSON.parse(rs.getString(getName(blueprintPermissions.blueprintPermissionsJson)), BlueprintPermissions.class);
	}
}
