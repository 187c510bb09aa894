/*
 * Resolves an artifact id either to the live artifact or, when none is found, to a
 * deleted-artifact view rebuilt from the last known history snapshot. It then computes the
 * caller's roles and permissions against whichever of the two it got. The Either carries the
 * split, left for an existing artifact and right for a deleted one, and
 * computeAssignedRolesAndPermissionsCtx dispatches on that side. The supplier-taking overload lets
 * callers that already hold the current artifact pass it in and defer the history lookup.
 */
package com.daltetra.gh.core.services.artifacts;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedDeletedArtifact;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.history.IHistoryDataService;
import com.daltetra.gh.core.services.roles_and_permissions.IRolesAndPermissionsService;
import com.daltetra.gh.core.services.roles_and_permissions.assignments.IArtifactRoleAssignmentsDataService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.utils.Either;

import java.io.IOException;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ArtifactHistoryAwareService implements IArtifactHistoryAwareService {

    @Autowired
    private IHistoryDataService historyDataService;
    @Autowired
    private IBlueprintsDataService blueprintsDataService;
    @Autowired
    private IArtifactsDataService artifactsDataService;

    @Autowired
    private IRolesAndPermissionsService rolesAndPermissionsService;

    @Autowired
    private IArtifactRoleAssignmentsDataService artifactRoleAssignmentsDataService;

    @Override
    @GHReadonlyTransaction
    public Either<EnrichedArtifact, EnrichedDeletedArtifact> getHistoryAwareArtifact(String artifactId) throws IOException {
        EnrichedArtifact currentEnrichedArtifact = artifactsDataService.getArtifactOrNull(artifactId);
        return getHistoryAwareArtifact(currentEnrichedArtifact, () -> historyDataService.getLastKnownEnrichedArtifact(artifactId));
    }

    /**
     * The supplier is called at most once, and only when currentEnrichedArtifact is null.
     */
    private Either<EnrichedArtifact, EnrichedDeletedArtifact> getHistoryAwareArtifact(
            @Nullable EnrichedArtifact currentEnrichedArtifact,
            ExceptionUtils.ThrowingSupplier<EnrichedArtifactWithoutPermissions, IOException> lastKnownEnrichedArtifactSupplier) throws IOException {
        if (currentEnrichedArtifact != null) {
            return Either.left(currentEnrichedArtifact);
        } else {
            return Either.right(getArtifactDeleted(lastKnownEnrichedArtifactSupplier));
        }
    }

    @Override
    @GHReadonlyTransaction
    public AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtx(
            AuthCtx authCtx,
            Either<EnrichedArtifact, EnrichedDeletedArtifact> artifact) throws IOException {

        // Existing artifacts are evaluated at the artifact level and deleted ones at the
        // artifact-deleted level, each with the enriched data from its own side of the Either.
        if (artifact.isLeft()) {
            return rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authCtx, artifact.getLeft());
        } else {
            return rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtArtifactDeletedLevel(authCtx, artifact.getRight());
        }
    }

    @Override
    @GHReadonlyTransaction
    public AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtx(
            AuthCtx authCtx,
            @Nullable EnrichedArtifact currentEnrichedArtifact,
            ExceptionUtils.ThrowingSupplier<EnrichedArtifactWithoutPermissions, IOException> lastKnownEnrichedArtifactSupplier) throws IOException {

        return computeAssignedRolesAndPermissionsCtx(authCtx, getHistoryAwareArtifact(currentEnrichedArtifact, lastKnownEnrichedArtifactSupplier));
    }

    /**
     * Rebuilds a deleted artifact from its last history snapshot plus the blueprint and role
     * assignments looked up by id. Either lookup may give null, which is passed to
     * EnrichedDeletedArtifact.build as is. The supplier's result is dereferenced directly, so a
     * null from it ends in a NullPointerException.
     */
    private EnrichedDeletedArtifact getArtifactDeleted(ExceptionUtils.ThrowingSupplier<EnrichedArtifactWithoutPermissions, IOException> lastKnownEnrichedArtifactSupplier) throws IOException {
        EnrichedArtifactWithoutPermissions lastKnownEnrichedArtifact = lastKnownEnrichedArtifactSupplier.get();
        EnrichedBlueprint enrichedBlueprint = blueprintsDataService.getBlueprintOrNull(lastKnownEnrichedArtifact.blueprint.id);
        ArtifactRoleAssignments artifactRoleAssignments = artifactRoleAssignmentsDataService.getArtifactRoleAssignmentsOrNull(lastKnownEnrichedArtifact.artifact.id);
        return EnrichedDeletedArtifact.build(lastKnownEnrichedArtifact, enrichedBlueprint, artifactRoleAssignments);
    }
}
