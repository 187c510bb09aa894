/*
 * Rebuilds a blueprint role assignments object from a result row by parsing the JSON text in its
 * document column.
 */
package com.daltetra.gh.core.storage.sql.roles.assignments;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.storage.sql.model.QBlueprintRoleAssignments;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

@Service
public class BlueprintRoleAssignmentsRowMapper implements RowMapper<BlueprintRoleAssignments> {

	@Override
	public BlueprintRoleAssignments mapRow(ResultSet rs, int rowNum) throws SQLException {
		// Reads the column by the name taken from the generated table metadata, so it works only
		// for queries that select that column, as the DAO's shared select does.
		BlueprintRoleAssignments blueprintRoleAssignments = JSON.parse(rs.getString(ColumnMetadata.getName(QBlueprintRoleAssignments.blueprintRoleAssignments.blueprintRoleAssignmentsJson)), BlueprintRoleAssignments.class);
		return blueprintRoleAssignments;
	}

}
