/*
 * Builds one enriched blueprint version from a joined result row holding six JSON values:
 * blueprint, version, trace, sign-off configurations, role assignments and permissions. Five are
 * read by their column metadata name. The sign-off configurations are read from a fixed subquery
 * alias, so the query must expose the aggregated configurations under exactly that alias.
 */
package com.daltetra.gh.core.storage.sql.blueprints;

import static com.daltetra.gh.core.storage.sql.model.QBlueprintPermissions.blueprintPermissions;
import static com.daltetra.gh.core.storage.sql.model.QBlueprintRoleAssignments.blueprintRoleAssignments;
import static com.daltetra.gh.core.storage.sql.model.QBlueprintVersionTraces.blueprintVersionTraces;
import static com.daltetra.gh.core.storage.sql.model.QBlueprintVersions.blueprintVersions;
import static com.daltetra.gh.core.storage.sql.model.QBlueprints.blueprints;
import static com.querydsl.sql.ColumnMetadata.getName;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.google.gson.reflect.TypeToken;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

@Service
public class EnrichedBlueprintVersionRowMapper implements RowMapper<EnrichedBlueprintVersion> {

    @Override
    public EnrichedBlueprintVersion mapRow(ResultSet rs, int rowNum) throws SQLException {
        EnrichedBlueprintVersion ret = new EnrichedBlueprintVersion();
        ret.blueprint = JSON.parse(rs.getString(getName(blueprints.blueprintJson)), Blueprint.class);
        ret.blueprintVersion = JSON.parse(rs.getString(getName(blueprintVersions.blueprintVersionJson)), BlueprintVersion.class);
        ret.blueprintVersionTrace = JSON.parse(rs.getString(getName(blueprintVersionTraces.blueprintVersionTraceJson)), BlueprintVersionTrace.class);
        // The alias holds a JSON array, so an anonymous TypeToken subclass carries the generic
        // List element type to the parser. A plain class literal cannot express that element type.
        ret.signoffsConfigurations = JSON.parse(rs.getString("signoffs_configurations_by_blueprint_version_subquery_alias"), new TypeToken<List<SignoffConfiguration>>() {});
        ret.blueprintRoleAssignments = JSON.parse(rs.getString(getName(blueprintRoleAssignments.blueprintRoleAssignmentsJson)), BlueprintRoleAssignments.class);
        ret.blueprintPermissions = JSON.parse(rs.getString(getName(blueprintPermissions.blueprintPermissionsJson)), BlueprintPermissions.class);
        return ret;
    }

}
