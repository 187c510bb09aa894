/*
 * Applies migration paths at the artifact level. It lists the active paths that start at an
 * artifact's current blueprint version, and it applies one of them to move the artifact onto the
 * path's target version. Both operations begin with a helper that loads the enriched artifact and
 * requires artifact admin permission. Applying checks that the path is active, that it starts at
 * the artifact's version, and that it targets an active version of the same blueprint. It then has
 * the Python execution service produce the migrated artifact. That result is rebuilt around the
 * target version, keeping the prior details, signoffs and role assignments, then validated,
 * patched up and stored.
 */
package com.daltetra.gh.core.services.migration_paths;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactDetails;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPathStatus;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.services.artifacts.IArtifactPatchupService;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.artifacts.IArtifactsService;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.python_execution.IPythonExecutionService;
import com.daltetra.gh.core.services.python_execution.migration_paths.MigrationPathException;
import com.daltetra.gh.core.services.roles_and_permissions.ICheckPermissionsService;
import com.daltetra.gh.core.services.roles_and_permissions.IRolesAndPermissionsService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.IArtifactValidationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.utils.ValidatorUtils;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BlueprintVersionMigrationPathService implements IBlueprintVersionMigrationPathsService {
    @Autowired private IRolesAndPermissionsService rolesAndPermissionsService;
    @Autowired private IArtifactsDataService artifactsDataService;
    @Autowired private IArtifactsService artifactsService;
    @Autowired private IBlueprintsDataService blueprintsDataService;
    @Autowired private IArtifactValidationService artifactValidationService;
    @Autowired private IArtifactPatchupService artifactPatchupService;
    @Autowired private ICheckPermissionsService checkPermissionsService;
    @Autowired private IBlueprintVersionMigrationPathsDataService blueprintVersionMigrationPathsDataService;
    @Autowired private IPythonExecutionService pythonExecutionService;

    @Override
    @GHReadonlyTransaction
    public List<BlueprintVersionMigrationPath> listBlueprintVersionMigrationPaths(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException {
        EnrichedArtifact enrichedArtifact = getEnrichedArtifactAndCheckArtifactAdminPermission(authCtx, artifactId);

        // Paths are fetched by source version and filtered to ACTIVE in memory, so DRAFT paths are
        // dropped. An empty list means no active path starts at the artifact's current version.
        return blueprintVersionMigrationPathsDataService.listBlueprintVersionMigrationPathsByRelatedBlueprintVersionSource(enrichedArtifact.blueprintVersion.id)
                .stream().filter(migration -> migration.status == BlueprintVersionMigrationPathStatus.ACTIVE).collect(Collectors.toList());
    }

    @Override
    @GHWriteTransaction
    public void applyBlueprintVersionMigrationPath(AuthCtx authCtx, String artifactId, String blueprintVersionMigrationPathId) throws IOException, DKUSecurityException {
        EnrichedArtifact enrichedArtifact = getEnrichedArtifactAndCheckArtifactAdminPermission(authCtx, artifactId);
        // The path itself is loaded without a govern-architect check; access here rests only on
        // admin permission for the artifact.
        BlueprintVersionMigrationPath migration = blueprintVersionMigrationPathsDataService.getBlueprintVersionMigrationPath(blueprintVersionMigrationPathId);

        // The checks run in order and the first failure throws, so an inactive path is rejected
        // before its source version is compared.
        ValidatorUtils.validateThat(Objects.equals(migration.status , BlueprintVersionMigrationPathStatus.ACTIVE), "Cannot apply a non-active migration: " + migration.id);
        // The whole source version id must match, not only the blueprint, so a path from v1 cannot
        // be applied to an artifact on v2 of the same blueprint.
        ValidatorUtils.validateThat(Objects.equals(enrichedArtifact.blueprintVersion.id, migration.blueprintVersionIdFrom), "Cannot apply the migration: " + migration.id + " on the item: " + enrichedArtifact.artifact.id + ". The blueprint version sources do not match: " + migration.blueprintVersionIdFrom + ", " + enrichedArtifact.blueprintVersion.id);

        EnrichedBlueprintVersion blueprintVersionTarget = blueprintsDataService.getBlueprintVersion(migration.blueprintVersionIdTo);
        // The target's status is read from its blueprintVersionTrace; a migration onto a target
        // that is not ACTIVE is refused.
        ValidatorUtils.validateThat(Objects.equals(blueprintVersionTarget.blueprintVersionTrace.status, BlueprintVersionStatus.ACTIVE), "Cannot apply the migration: " + migration.id + " to a non-active template: " + blueprintVersionTarget.blueprintVersion.id);
        // Cross-blueprint moves are rejected. For example, a path from b1/v1 to b2/v2 fails even
        // though both versions exist and are active.
        ValidatorUtils.validateThat(Objects.equals(migration.blueprintVersionIdTo.blueprintId, migration.blueprintVersionIdFrom.blueprintId), "The target blueprint id: " + migration.blueprintVersionIdTo.blueprintId + " must match the source one: " + migration.blueprintVersionIdFrom.blueprintId + ". Only blueprint version can be different");

        // The migrated artifact comes back as a plain Artifact and must be re-enriched before
        // validation and storage. The caller's identifier is passed along with it.
        Artifact migratedArtifact = pythonExecutionService.applyBlueprintVersionMigrationPath(enrichedArtifact,
                migration,
                blueprintVersionTarget,
                authCtx.getIdentifier());
        EnrichedArtifact migratedEnrichedArtifact;
        // Only ValidationException is wrapped into MigrationPathException, which carries the path
        // id. Other exceptions, such as DKUSecurityException, propagate unchanged.
        try {
            // The rebuild pairs the migrated artifact with the target version while reusing the
            // pre-migration details, signoffs and role assignments.
            migratedEnrichedArtifact = buildEnrichedArtifactFromMigratedArtifactForSave_NoLicenseCheck(migratedArtifact, blueprintVersionTarget,
                    enrichedArtifact.enrichedArtifactDetails, enrichedArtifact.signoffs, enrichedArtifact.artifactRoleAssignments);
            artifactValidationService.validateArtifact(migratedEnrichedArtifact);
            // Patchup runs only on an artifact that has already passed validation.
            artifactPatchupService.patchupArtifact(migratedEnrichedArtifact);
        } catch (ValidationException e) {
            throw new MigrationPathException("The migrated artifact generated by the migration is not valid. " + e.getMessage(), migration.id, e);
        }

        // Storage is the last step, so nothing is stored if the Python step, the rebuild,
        // validation or patchup throws.
        artifactsDataService.storeArtifact(migratedEnrichedArtifact, false);
    }

    /**
     * Takes the blueprint, version, trace, blueprint role assignments and blueprint permissions
     * from the target version. The artifact itself, its role assignments, signoffs and details
     * come from the arguments, in the order EnrichedArtifact.build expects them.
     */
    private EnrichedArtifact buildEnrichedArtifactFromMigratedArtifactForSave_NoLicenseCheck(Artifact migratedArtifact, EnrichedBlueprintVersion enrichedTargetBlueprintVersion,
                                                                                             EnrichedArtifactDetails artifactDetails, List<Signoff> signoffs, ArtifactRoleAssignments artifactRoleAssignments) throws DKUSecurityException {

        return EnrichedArtifact.build(enrichedTargetBlueprintVersion.blueprint, enrichedTargetBlueprintVersion.blueprintVersion, enrichedTargetBlueprintVersion.blueprintVersionTrace,
                enrichedTargetBlueprintVersion.blueprintRoleAssignments, artifactRoleAssignments, enrichedTargetBlueprintVersion.blueprintPermissions,
                migratedArtifact, signoffs, artifactDetails);

    }

    /**
     * Effective permissions are computed for the existing artifact before the admin check. The
     * loaded artifact is returned so callers can reuse it without loading it again.
     */
    private EnrichedArtifact getEnrichedArtifactAndCheckArtifactAdminPermission(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException {
        EnrichedArtifact enrichedArtifact = artifactsDataService.getArtifact(artifactId);
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authCtx, enrichedArtifact);
        checkPermissionsService.checkArtifactAdminPermission(authCtx, assignedRolesAndPermissionsCtx.effectivePermissionsItem, enrichedArtifact.artifact.id);
        return enrichedArtifact;
    }

    private static final DKULogger logger = DKULogger.getLogger("gh.services.blueprint-version-migration-path");

}
