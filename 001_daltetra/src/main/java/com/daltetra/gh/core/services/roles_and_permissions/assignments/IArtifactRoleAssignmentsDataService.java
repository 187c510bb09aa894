/*
 * Declares storage-level operations on artifact role assignments by artifact ID. They take no
 * AuthCtx, so callers must check permissions before calling in.
 */
package com.daltetra.gh.core.services.roles_and_permissions.assignments;

import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;

import java.io.IOException;

import javax.annotation.Nullable;

public interface IArtifactRoleAssignmentsDataService {
    ArtifactRoleAssignments getArtifactRoleAssignments(String artifactId) throws IOException;
    /**
     * Null means no assignments are stored for the artifact ID.
     */
    @Nullable
    ArtifactRoleAssignments getArtifactRoleAssignmentsOrNull(String artifactId) throws IOException;
    ArtifactRoleAssignments createArtifactRoleAssignments(ArtifactRoleAssignments artifactRoleAssignments) throws IOException;
    ArtifactRoleAssignments saveArtifactRoleAssignments(ArtifactRoleAssignments artifactRoleAssignments) throws IOException;
    void deleteArtifactRoleAssignments(String artifactId) throws IOException;
}
