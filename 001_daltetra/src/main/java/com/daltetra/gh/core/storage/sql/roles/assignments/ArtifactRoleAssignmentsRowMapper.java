/*
 * Turns a result row holding a stored artifact role assignments document back into an object by
 * parsing its JSON column.
 */
package com.daltetra.gh.core.storage.sql.roles.assignments;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;
import com.daltetra.gh.core.storage.sql.model.QArtifactRoleAssignments;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

@Service
public class ArtifactRoleAssignmentsRowMapper implements RowMapper<ArtifactRoleAssignments> {

	@Override
	public ArtifactRoleAssignments mapRow(ResultSet rs, int rowNum) throws SQLException {
		// The column is found by its generated name, so the query must select that column, as the
		// DAO's select does. The text is handed to JSON.parse as read.
		ArtifactRoleAssignments artifactRoleAssignments = JSON.parse(rs.getString(ColumnMetadata.getName(QArtifactRoleAssignments.artifactRoleAssignments.artifactRoleAssignmentsJson)), ArtifactRoleAssignments.class);
		return artifactRoleAssignments;
	}
}
