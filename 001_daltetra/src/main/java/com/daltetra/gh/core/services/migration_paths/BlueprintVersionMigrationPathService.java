/*
 * Lets an artifact administrator list and apply blueprint version migration paths for one
 * artifact. Both public methods start by loading the artifact and checking admin permission on it.
 * Applying a path checks three things: the path is ACTIVE, it starts from the artifact's current
 * blueprint version, and it leads to an ACTIVE version of the same blueprint. The Python execution
 * service then produces the migrated artifact, which is rebuilt against the target version,
 * validated and stored. If the result fails validation, the error is reported as a
 * MigrationPathException carrying the path ID.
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

/**
 * Blueprint version migration path services
 */
@Service
public class BlueprintVersionMigrationPathService implements IBlueprintVersionMigrationPathsService {

    private static final DKULogger logger = DKULogger.getLogger("gh.services.blueprint-version-migration-path");

    @Autowired
    private IRolesAndPermissionsService rolesAndPermissionsService;

    @Autowired
    private IArtifactsDataService artifactsDataService;

    @Autowired
    private IArtifactsService artifactsService;

    @Autowired
    private IBlueprintsDataService blueprintsDataService;

    @Autowired
    private IArtifactValidationService artifactValidationService;

    @Autowired
    private ICheckPermissionsService checkPermissionsService;

    @Autowired
    private IBlueprintVersionMigrationPathsDataService blueprintVersionMigrationPathsDataService;

    /**
     * Performs the migration itself and returns the migrated artifact; the checks before and after
     * that call are done in this class.
     */
    @Autowired
    private IPythonExecutionService pythonExecutionService;


    /**
     * Find the active migration paths matching the current artifact
     */
    @GHReadonlyTransaction
    @Override
    public List<BlueprintVersionMigrationPath> listBlueprintVersionMigrationPaths(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException {
        EnrichedArtifact enrichedArtifact = getEnrichedArtifactAndCheckArtifactAdminPermission(authCtx, artifactId);
        // Takes the paths whose source is the artifact's current blueprint version and keeps only
        // the ACTIVE ones. These match the status and source checks of
        // applyBlueprintVersionMigrationPath, though that method's target checks can still refuse
        // one.
        return blueprintVersionMigrationPathsDataService.listBlueprintVersionMigrationPathsByRelatedBlueprintVersionSource(enrichedArtifact.blueprintVersion.id)
            .stream()
            .filter(migration -> migration.status == BlueprintVersionMigrationPathStatus.ACTIVE)
            .collect(Collectors.toList());
    }


    /**
     * Apply a migration on a artifact
     */
    @GHWriteTransaction
    @Override
    public void applyBlueprintVersionMigrationPath(AuthCtx authCtx, String artifactId, String blueprintVersionMigrationPathId)
        throws IOException, DKUSecurityException {
        EnrichedArtifact enrichedArtifact = getEnrichedArtifactAndCheckArtifactAdminPermission(authCtx, artifactId);
        // The path is looked up by ID alone; the checks below tie it to this artifact.
        BlueprintVersionMigrationPath migration = blueprintVersionMigrationPathsDataService.getBlueprintVersionMigrationPath(blueprintVersionMigrationPathId);
        ValidatorUtils.validateThat(Objects.equals(migration.status, BlueprintVersionMigrationPathStatus.ACTIVE), "Cannot apply a non-active migration: " + migration.id);
        // Compares the whole BlueprintVersionId, so a path written for another version of the same
        // blueprint is refused.
        ValidatorUtils.validateThat(Objects.equals(enrichedArtifact.blueprintVersion.id, migration.blueprintVersionIdFrom),
            "Cannot apply the migration: " + migration.id + " on the item: " + enrichedArtifact.artifact.id + ". The blueprint version sources do not match: " +
                migration.blueprintVersionIdFrom + ", " + enrichedArtifact.blueprintVersion.id);


        // Fetch the target blueprint version
        EnrichedBlueprintVersion blueprintVersionTarget = blueprintsDataService.getBlueprintVersion(migration.blueprintVersionIdTo);
        // The target version's status is read from its trace, and the migration may only lead to
        // an ACTIVE version.
        ValidatorUtils.validateThat(Objects.equals(blueprintVersionTarget.blueprintVersionTrace.status, BlueprintVersionStatus.ACTIVE),
            "Cannot apply the migration: " + migration.id + " to a non-active template: " + blueprintVersionTarget.blueprintVersion.id);
        // A path may only move an artifact between versions of one blueprint. For example, moving
        // from one version of blueprint b to another version of b passes, while moving to any
        // version of blueprint c fails here.
        ValidatorUtils.validateThat(Objects.equals(migration.blueprintVersionIdTo.blueprintId, migration.blueprintVersionIdFrom.blueprintId),
            "The target blueprint id: " + migration.blueprintVersionIdTo.blueprintId + " must match the source one: " + migration.blueprintVersionIdFrom.blueprintId +
                ". Only blueprint version can be different");

        // Apply the migration
        Artifact migratedArtifact = pythonExecutionService.applyBlueprintVersionMigrationPath(enrichedArtifact, migration, blueprintVersionTarget);

        // Build and verify the result of the migration
        EnrichedArtifact migratedEnrichedArtifact;
        // Only ValidationException is caught, whether from building or from validating the result.
        // It is rethrown as MigrationPathException with the path ID and the original as cause; any
        // other exception passes through unchanged.
        try {
            migratedEnrichedArtifact = buildEnrichedArtifactFromMigratedArtifactForSave_NoLicenseCheck(
                migratedArtifact,
                blueprintVersionTarget,
                enrichedArtifact.enrichedArtifactDetails,
                enrichedArtifact.signoffs,
                enrichedArtifact.artifactRoleAssignments);
            artifactValidationService.validateArtifact(migratedEnrichedArtifact);
        } catch (ValidationException e) {
            throw new MigrationPathException("The migrated artifact generated by the migration is not valid. " + e.getMessage(), migration.id, e);
        }

        // Reached only after the migrated artifact has passed validation, so an invalid result is
        // never stored.
        artifactsDataService.storeArtifact(migratedEnrichedArtifact, false);
    }


    /**
     * Combines the migrated artifact with the target version's blueprint, version, trace,
     * blueprint role assignments and permissions. It keeps the source artifact's details, signoffs
     * and artifact role assignments as they were before the migration.
     */
    private EnrichedArtifact buildEnrichedArtifactFromMigratedArtifactForSave_NoLicenseCheck(Artifact migratedArtifact,
                                                                                             EnrichedBlueprintVersion enrichedTargetBlueprintVersion,
                                                                                             EnrichedArtifactDetails artifactDetails,
                                                                                             List<Signoff> signoffs,
                                                                                             ArtifactRoleAssignments artifactRoleAssignments) throws DKUSecurityException {

        EnrichedArtifact enrichedArtifact = EnrichedArtifact.build(
            enrichedTargetBlueprintVersion.blueprint,
            enrichedTargetBlueprintVersion.blueprintVersion,
            enrichedTargetBlueprintVersion.blueprintVersionTrace,
            enrichedTargetBlueprintVersion.blueprintRoleAssignments,
            artifactRoleAssignments,
            enrichedTargetBlueprintVersion.blueprintPermissions,
            migratedArtifact,
            signoffs,
            artifactDetails);

        return enrichedArtifact;
    }

    /**
     * Loads the artifact first because the permissions are computed from it at the
     * existing-artifact level. The admin check then uses the effective permissions and the
     * artifact's ID, and the loaded artifact is returned so callers need not read it again.
     */
    private EnrichedArtifact getEnrichedArtifactAndCheckArtifactAdminPermission(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException {
        EnrichedArtifact enrichedArtifact = artifactsDataService.getArtifact(artifactId);
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(
            authCtx, enrichedArtifact);
        checkPermissionsService.checkArtifactAdminPermission(authCtx, assignedRolesAndPermissionsCtx.effectivePermissionsItem, enrichedArtifact.artifact.id);
        return enrichedArtifact;
    }


}
