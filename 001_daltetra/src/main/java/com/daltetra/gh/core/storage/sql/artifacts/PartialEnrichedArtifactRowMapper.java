/*
 * Turns one row of the partial enriched artifacts relation into a PartialEnrichedArtifact, parsing
 * the artifact, signoffs and role assignments from JSON text and wrapping the user login, group
 * name and API key id in EnrichedArtifactDetails. Columns are read by name, so any query whose
 * result carries these names works, including the recursive ancestry query in the artifact DAO.
 * The mapper holds no state, so one instance can serve every query.
 */
package com.daltetra.gh.core.storage.sql.artifacts;

import static com.daltetra.gh.core.storage.sql.model.QPartialEnrichedArtifacts.partialEnrichedArtifacts;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactDetails;
import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.storage.sql.search.PartialEnrichedArtifact;
import com.google.gson.reflect.TypeToken;
import com.querydsl.core.types.Expression;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

public class PartialEnrichedArtifactRowMapper implements RowMapper<PartialEnrichedArtifact> {
    /**
     * The columns a query must select for mapRow; artifactId is selected too, although mapRow does
     * not read it.
     */
    public static final Expression<?>[] COLUMNS = {
            partialEnrichedArtifacts.artifactId,
            partialEnrichedArtifacts.artifactJsonWithRelationships,
            partialEnrichedArtifacts.signoffs,
            partialEnrichedArtifacts.userMappingUserLogin,
            partialEnrichedArtifacts.groupMappingGroupName,
            partialEnrichedArtifacts.globalApiKeyMappingApiKeyId,
            partialEnrichedArtifacts.artifactRoleAssignmentsJson
    };

    @Override
    public PartialEnrichedArtifact mapRow(ResultSet rs, int rowNum) throws SQLException {
        return PartialEnrichedArtifact.build(
                JSON.parse(rs.getString(ColumnMetadata.getName(partialEnrichedArtifacts.artifactJsonWithRelationships)), Artifact.class),
                JSON.parse(rs.getString(ColumnMetadata.getName(partialEnrichedArtifacts.signoffs)), new TypeToken<List<Signoff>>(){}),
                EnrichedArtifactDetails.build(
                        rs.getString(ColumnMetadata.getName(partialEnrichedArtifacts.userMappingUserLogin)),
                        rs.getString(ColumnMetadata.getName(partialEnrichedArtifacts.groupMappingGroupName)),
                        rs.getString(ColumnMetadata.getName(partialEnrichedArtifacts.globalApiKeyMappingApiKeyId))
                ),
                JSON.parse(rs.getString(ColumnMetadata.getName(partialEnrichedArtifacts.artifactRoleAssignmentsJson)), ArtifactRoleAssignments.class)
        );
    }
}
