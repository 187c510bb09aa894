/*
 * Lets callers read and change an artifact's role assignments only if they hold admin permission
 * on that artifact. Each method first runs checkArtifactAdminAccess, which loads the artifact
 * through the history-aware service, computes the caller's assigned roles and permissions for it,
 * and checks admin permission on the effective permissions item. Create and save also validate the
 * payload before the data service writes it. Reads use GHReadonlyTransaction and writes use
 * GHWriteTransaction.
 */
package com.daltetra.gh.core.services.roles_and_permissions.assignments;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedDeletedArtifact;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;
import com.daltetra.gh.core.services.artifacts.IArtifactHistoryAwareService;
import com.daltetra.gh.core.services.roles_and_permissions.ICheckPermissionsService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.IRoleAssignmentsValidationService;
import com.daltetra.gh.core.utils.Either;

import java.io.IOException;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ArtifactRoleAssignmentsService implements IArtifactRoleAssignmentsService {

    /**
     * Supplies the artifact as an Either of its live or deleted form, and computes the caller's
     * roles-and-permissions context from it.
     */
    @Autowired
    private IArtifactHistoryAwareService artifactHistoryAwareService;

    @Autowired
    private ICheckPermissionsService checkPermissionsService;

    @Autowired
    private IArtifactRoleAssignmentsDataService artifactRoleAssignmentsDataService;

    @Autowired
    private IRoleAssignmentsValidationService roleAssignmentsValidationService;

    @Override
    @GHReadonlyTransaction
    public ArtifactRoleAssignments getArtifactRoleAssignments(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException {
        checkArtifactAdminAccess(authCtx, artifactId);
        return artifactRoleAssignmentsDataService.getArtifactRoleAssignments(artifactId);
    }

    /**
     * Returns null when the artifact has no stored assignments, but only after the admin check has
     * passed.
     */
    @Override
    @GHReadonlyTransaction
    @Nullable
    public ArtifactRoleAssignments getArtifactRoleAssignmentsOrNull(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException {
        checkArtifactAdminAccess(authCtx, artifactId);
        return artifactRoleAssignmentsDataService.getArtifactRoleAssignmentsOrNull(artifactId);
    }

    @Override
    @GHWriteTransaction
    public ArtifactRoleAssignments createArtifactRoleAssignments(AuthCtx authCtx, ArtifactRoleAssignments artifactRoleAssignments) throws IOException, DKUSecurityException {
        // The permission is checked against the artifact ID inside the payload, so the caller must
        // be admin of the artifact whose assignments are being created.
        checkArtifactAdminAccess(authCtx, artifactRoleAssignments.artifactId);
        roleAssignmentsValidationService.validateArtifactRoleAssignments(artifactRoleAssignments);
        return artifactRoleAssignmentsDataService.createArtifactRoleAssignments(artifactRoleAssignments);
    }

    @Override
    @GHWriteTransaction
    public ArtifactRoleAssignments saveArtifactRoleAssignments(AuthCtx authCtx, ArtifactRoleAssignments artifactRoleAssignments) throws IOException, DKUSecurityException {
        checkArtifactAdminAccess(authCtx, artifactRoleAssignments.artifactId);
        // Same sequence as create: access check on the payload's artifact ID, content validation,
        // then the data service's existence check, locking and write.
        roleAssignmentsValidationService.validateArtifactRoleAssignments(artifactRoleAssignments);
        return artifactRoleAssignmentsDataService.saveArtifactRoleAssignments(artifactRoleAssignments);
    }

    @Override
    @GHWriteTransaction
    public void deleteArtifactRoleAssignments(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException {
        checkArtifactAdminAccess(authCtx, artifactId);
        // Deletion needs the same admin access. If no record exists, the data service fails with a
        // ValidationException.
        artifactRoleAssignmentsDataService.deleteArtifactRoleAssignments(artifactId);
    }

    /**
     * The permission context is built from the artifact together with the caller, so the check
     * reflects what the caller is assigned for that particular artifact.
     */
    private void checkArtifactAdminAccess(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException {
        // The Either holds either the live artifact or its deleted form, and both are passed on to
        // compute the context.
        Either<EnrichedArtifact, EnrichedDeletedArtifact> artifact = artifactHistoryAwareService.getHistoryAwareArtifact(artifactId);
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = artifactHistoryAwareService.computeAssignedRolesAndPermissionsCtx(authCtx, artifact);

        // Only effectivePermissionsItem is taken from the computed context; the artifact ID is
        // passed along with it to the check.
        checkPermissionsService.checkArtifactAdminPermission(authCtx, assignedRolesAndPermissionsCtx.effectivePermissionsItem, artifactId);
    }

}
