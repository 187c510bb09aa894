/*
 * Builds one enriched blueprint from a joined result row by parsing three JSON columns: the
 * blueprint, its permissions and its role assignments. Each column is looked up by its metadata
 * name, so the query feeding this mapper must project all three columns under those names. No
 * column other than those three is read.
 */
package com.daltetra.gh.core.storage.sql.blueprints;

import static com.daltetra.gh.core.storage.sql.model.QBlueprintPermissions.blueprintPermissions;
import static com.daltetra.gh.core.storage.sql.model.QBlueprintRoleAssignments.blueprintRoleAssignments;
import static com.daltetra.gh.core.storage.sql.model.QBlueprints.blueprints;
import static com.querydsl.sql.ColumnMetadata.getName;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

@Service
public class EnrichedBlueprintRowMapper implements RowMapper<EnrichedBlueprint> {

    @Override
    public EnrichedBlueprint mapRow(ResultSet rs, int rowNum) throws SQLException {
        EnrichedBlueprint ret = new EnrichedBlueprint();
        ret.blueprint = JSON.parse(rs.getString(getName(blueprints.blueprintJson)), Blueprint.class);
        ret.blueprintPermissions = JSON.parse(rs.getString(getName(blueprintPermissions.blueprintPermissionsJson)), BlueprintPermissions.class);
        ret.blueprintRoleAssignments = JSON.parse(rs.getString(getName(blueprintRoleAssignments.blueprintRoleAssignmentsJson)), BlueprintRoleAssignments.class);
        return ret;
    }

}
