/*
 * Declares the caller-facing operations on artifact role assignments. Each takes an AuthCtx and
 * may throw DKUSecurityException when the caller lacks access to the artifact, as well as
 * IOException from storage.
 */
package com.daltetra.gh.core.services.roles_and_permissions.assignments;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;

import java.io.IOException;

import javax.annotation.Nullable;

public interface IArtifactRoleAssignmentsService {
    ArtifactRoleAssignments getArtifactRoleAssignments(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException;
    @Nullable
    ArtifactRoleAssignments getArtifactRoleAssignmentsOrNull(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException;
    /**
     * For create and save, the artifact ID comes from the payload, so access is checked on the
     * artifact the payload names.
     */
    ArtifactRoleAssignments createArtifactRoleAssignments(AuthCtx authCtx, ArtifactRoleAssignments artifactRoleAssignments) throws IOException, DKUSecurityException;
    ArtifactRoleAssignments saveArtifactRoleAssignments(AuthCtx authCtx, ArtifactRoleAssignments artifactRoleAssignments) throws IOException, DKUSecurityException;
    void deleteArtifactRoleAssignments(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException;
}
