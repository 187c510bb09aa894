/*
 * Spring service behind the admin operations on blueprints and blueprint versions: create, save,
 * delete, read, list, import, export and status changes. Each public method first requires the
 * caller to be a Govern architect through checkIsGovernArchitect, and most write paths also pass a
 * license check before any work is done. The public methods delegate to private perform* helpers,
 * which check ids and existence through the DAOs, run the validation services and then persist
 * through IBlueprintsDataService. Results are turned into UI models by first computing the
 * caller's assigned roles and permissions context and then handing it to the admin UI mapper.
 * Imports run in one write transaction in a fixed order: the blueprint, then its versions, then
 * each version's sign-off configurations, then migration paths.
 */
package com.daltetra.gh.core.services.blueprints;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintExport;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.ui.UIBlueprint;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.mappers.IAdminUIModelsMapperService;
import com.daltetra.gh.core.services.migration_paths.IAdminBlueprintVersionMigrationPathsService;
import com.daltetra.gh.core.services.migration_paths.IBlueprintVersionMigrationPathsDataService;
import com.daltetra.gh.core.services.roles_and_permissions.ICheckPermissionsService;
import com.daltetra.gh.core.services.roles_and_permissions.IRolesAndPermissionsService;
import com.daltetra.gh.core.services.signoff.IAdminBlueprintVersionSignoffConfigurationsService;
import com.daltetra.gh.core.services.signoff.ISignoffsDataService;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.utils.BlueprintVersionsDependencySortHelper;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.IBlueprintValidationService;
import com.daltetra.gh.core.services.validation.IBlueprintVersionValidationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.blueprints.IBlueprintDAO;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionDAO;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionTraceDAO;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.security.IPermissionsService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AdminBlueprintsService implements IAdminBlueprintsService {

    /**
     * Used here only for existence checks on blueprint ids, both to reject duplicates on creation
     * and to require the blueprint on save and version creation.
     */
    @Autowired
    private IBlueprintDAO blueprintDAO;

    /**
     * Gives existence checks and lookups of stored blueprint versions; getOrNull is used to load
     * an origin version when a new version is derived from it.
     */
    @Autowired
    private IBlueprintVersionDAO blueprintVersionDAO;

    /**
     * Checked alongside blueprintVersionDAO: a version id counts as taken if either store has it,
     * and save, status update and delete need it present in both.
     */
    @Autowired
    private IBlueprintVersionTraceDAO blueprintVersionTraceDAO;

    /**
     * Performs every actual read and write of blueprints and versions; this class adds the checks
     * around those calls.
     */
    @Autowired
    private IBlueprintsDataService blueprintsDataService;

    @Autowired
    private IBlueprintValidationService blueprintValidationService;

    @Autowired
    private IBlueprintVersionValidationService blueprintVersionValidationService;

    @Autowired
    private IRolesAndPermissionsService rolesAndPermissionsService;

    @Autowired
    private IAdminUIModelsMapperService adminUIModelsMapperService;

    @Autowired
    private IPermissionsService permissionsService;

    /**
     * Used only to count the artifacts that belong to one blueprint version.
     */
    @Autowired
    private IArtifactsDataService artifactsDataService;

    @Autowired
    private ICheckPermissionsService checkPermissionsService;

    /**
     * Receives each imported sign-off configuration once its id has been checked against the
     * version being imported.
     */
    @Autowired
    private IAdminBlueprintVersionSignoffConfigurationsService adminBlueprintVersionSignoffConfigurationsService;

    /**
     * Receives migration paths during imports, together with the chosen
     * MigrationPathImportBehavior.
     */
    @Autowired
    private IAdminBlueprintVersionMigrationPathsService adminBlueprintVersionMigrationPathsService;

    /**
     * Stores sign-off configurations carried over from an origin version when a version is created
     * from it.
     */
    @Autowired
    private ISignoffsDataService signoffsDataService;

    /**
     * Lists migration paths by blueprint or by version, for exports and for the deletion guard on
     * versions.
     */
    @Autowired
    private IBlueprintVersionMigrationPathsDataService blueprintVersionMigrationPathsDataService;

    /**
     * Creates a new custom blueprint from the given content and identifier; the blueprint must
     * arrive with no id, since one is built from newIdentifier.
     */
    @Override
    @GHWriteTransaction
    public UIBlueprint createBlueprint(AuthCtx authCtx, Blueprint blueprint, String newIdentifier) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        // Permissions
        permissionsService.checkIsGovernArchitect(authCtx);

        // Premium license
        checkPermissionsService.checkGovernBlueprintDesignerAllowedInCreation("create blueprint");

        // Builds the custom id, rejects an id that already exists, validates and stores the
        // blueprint.
        EnrichedBlueprint enrichedBlueprint = performBlueprintCreation(blueprint, newIdentifier);

        // The returned UI model reflects the caller's roles and permissions computed at blueprint
        // level.
        return mapToUIBlueprint(authCtx, enrichedBlueprint);
    }

    /**
     * Imports a blueprint with all its versions, their sign-off configurations and optionally its
     * migration paths, all inside one write transaction, so a failure on any later step throws
     * after the blueprint has been created.
     */
    @Override
    @GHWriteTransaction
    public UIBlueprint importBlueprintWithVersions(AuthCtx authCtx,
                                                   BlueprintExport blueprintExport,
                                                   UsersContainersValidationConfig.ValidationBehavior rolesImportValidationBehavior,
                                                   BlueprintVersionExport.MigrationPathImportBehavior migrationPathImportBehavior) throws DKUSecurityException, IOException, LimitsStatusComputer.LicenseLimitException {
        // Permissions
        permissionsService.checkIsGovernArchitect(authCtx);

        // Premium license
        checkPermissionsService.checkGovernBlueprintDesignerAllowedInCreation("import blueprint");

        // Validation
        if (blueprintExport.blueprint == null) {
            // A missing blueprint or a blank id stops the import before anything is stored.
            throw new ValidationException("blueprint required");
        }
        if (StringUtils.isBlank(blueprintExport.blueprint.id)) {
            throw new ValidationException("blueprint.id required");
        }
        // Only blueprints whose id marks them as custom can be imported; any other source is
        // refused.
        if (IdentifiersUtils.getSourceFromBlueprintId(blueprintExport.blueprint.id) != IdentifiersUtils.ItemSource.CUSTOM) {
            throw new ValidationException("Cannot import a non-custom blueprint");
        }

        // The identifier part is kept from the exported id and reused, so the imported blueprint
        // gets the same custom id it had in the export.
        String newBlueprintIdentifier = IdentifiersUtils.getIdentifierFromBlueprintId(blueprintExport.blueprint.id);
        blueprintExport.blueprint.id = null; // Unset identifier to trigger the ID generation with the given new blueprint identifier

        // Sort the blueprint versions so successive versions come in the correct chronological order in causal relationship with the origin blueprint version
        List<BlueprintVersionExport> orderedBlueprintWithVersions = BlueprintVersionsDependencySortHelper.sortBlueprintVersionsWithOriginVersion(blueprintExport.blueprintVersionsWithOriginVersionId);

        // Create the blueprint
        EnrichedBlueprint createdBlueprint = performBlueprintCreation(blueprintExport.blueprint, newBlueprintIdentifier);

        // Create the blueprint versions
        for (BlueprintVersionExport blueprintVersionWithOriginVersionId : orderedBlueprintWithVersions) {
            // Every version must name the blueprint just created; performBlueprintCreation wrote
            // the generated id back into the same Blueprint object, so this compares against the
            // rebuilt id.
            ValidatorUtils.validateThat(Objects.equals(blueprintVersionWithOriginVersionId.blueprintVersion.id.blueprintId, createdBlueprint.blueprint.id), "The blueprint id specified in the blueprint versions must match the outer blueprint id");

            // Passing false means an origin version that does not exist in the target blueprint
            // makes the import fail instead of being dropped; the sorted order ensures origins are
            // created before versions that depend on them.
            String originVersionId = prepareOriginVersionForBlueprintVersionImport(
                    blueprintVersionWithOriginVersionId.blueprintVersion,
                    blueprintVersionWithOriginVersionId.originVersionId,
                    false
            );

            // Each version is created with the same checks as a manual creation, including
            // rejection of ids already present in either the version or the trace store.
            performBlueprintVersionCreation(
                    blueprintVersionWithOriginVersionId.blueprintVersion,
                    originVersionId
            );

            // Sign-off configurations
            performSignoffsConfigurationsImport(
                    authCtx,
                    blueprintVersionWithOriginVersionId,
                    rolesImportValidationBehavior
            );
        }

        // Migration paths
        if (CollectionUtils.isNotEmpty(blueprintExport.migrationPaths) && migrationPathImportBehavior != BlueprintVersionExport.MigrationPathImportBehavior.IMPORT_WITHOUT_MIGRATIONS) {
            // Migration paths are imported only when the export has some and the behavior is not
            // IMPORT_WITHOUT_MIGRATIONS; a null behavior still passes this test.
            for (BlueprintVersionMigrationPath migrationPath : blueprintExport.migrationPaths) {
                // blueprintExport.blueprint.id is no longer null here because blueprint creation
                // set it on this object.
                adminBlueprintVersionMigrationPathsService.importBlueprintVersionMigrationPath(
                        authCtx,
                        migrationPath,
                        blueprintExport.blueprint.id,
                        migrationPathImportBehavior
                );
            }
        }

        // --------
        // Return the result
        // --------
        return mapToUIBlueprint(
                authCtx,
                blueprintsDataService.getBlueprint(createdBlueprint.blueprint.id)
        );
    }

    /**
     * Builds an export of one blueprint with every version and every migration path related to it;
     * lists stay unset when nothing is found.
     */
    @Override
    @GHReadonlyTransaction
    public BlueprintExport exportBlueprintWithVersions(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException {
        // Permissions
        permissionsService.checkIsGovernArchitect(authCtx);

        // The result is assembled fresh, and the stored blueprint content is placed in it as read
        // from the data service.
        BlueprintExport bpAndBpvs = new BlueprintExport();
        bpAndBpvs.blueprint = blueprintsDataService.getBlueprint(blueprintId).blueprint;

        // Each version is turned into an export entry with a null migration path list, since the
        // paths are exported once at blueprint level below.
        List<EnrichedBlueprintVersion> bpvs = blueprintsDataService.listBlueprintVersionsByBlueprint(blueprintId);
        if (CollectionUtils.isNotEmpty(bpvs)) {
            bpAndBpvs.blueprintVersionsWithOriginVersionId = bpvs
                    .stream()
                    .map(enrichedBlueprintVersion -> BlueprintVersionExport.buildFromAndFilterUsers(enrichedBlueprintVersion, null))
                    .collect(Collectors.toList());
        }

        // The empty check means a blueprint without migration paths exports with the field left as
        // it was initialised, not as an empty list.
        List<BlueprintVersionMigrationPath> migrationPaths = blueprintVersionMigrationPathsDataService.listBlueprintVersionMigrationPathsByRelatedBlueprint(blueprintId);
        if (CollectionUtils.isNotEmpty(migrationPaths)) {
            bpAndBpvs.migrationPaths = migrationPaths;
        }
        return bpAndBpvs;
    }

    /**
     * Saves changes to an existing blueprint; unlike creation, the license check takes no
     * operation label.
     */
    @Override
    @GHWriteTransaction
    public UIBlueprint saveBlueprint(AuthCtx authCtx, Blueprint blueprint) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        // Permissions
        permissionsService.checkIsGovernArchitect(authCtx);

        // Premium license
        checkPermissionsService.checkGovernBlueprintDesignerAllowed();

        // Requires a non-blank id that is custom (unless DSS_DEV is set) and already stored, then
        // validates and stores it as an update.
        EnrichedBlueprint enrichedBlueprint = performBlueprintSave(blueprint);

        return mapToUIBlueprint(
                authCtx,
                enrichedBlueprint
        );
    }

    /**
     * Deletes a blueprint only when it is custom and has no versions left, so versions must be
     * deleted first.
     */
    @Override
    @GHWriteTransaction
    public void deleteBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        // Permissions
        permissionsService.checkIsGovernArchitect(authCtx);

        // Delete it
        performBlueprintDeletion(blueprintId);
    }

    /**
     * Reads one blueprint and maps it with the caller's blueprint-level roles and permissions.
     */
    @Override
    @GHReadonlyTransaction
    public UIBlueprint getBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException {
        // Permissions
        permissionsService.checkIsGovernArchitect(authCtx);

        EnrichedBlueprint enrichedBlueprint = blueprintsDataService.getBlueprint(blueprintId);

        return mapToUIBlueprint(
                authCtx,
                enrichedBlueprint
        );
    }

    /**
     * Lists all blueprints; the permissions context is computed separately for each one, so three
     * blueprints mean three computations and three UI items.
     */
    @Override
    @GHReadonlyTransaction
    public List<UIBlueprint> listBlueprints(AuthCtx authCtx) throws IOException, DKUSecurityException {
        // Permissions
        permissionsService.checkIsGovernArchitect(authCtx);

        return mapToUIBlueprint(
                authCtx,
                blueprintsDataService.listBlueprints()

        );
    }

    /**
     * Imports a single version into an existing blueprint; with ignoreOriginVersionErrors set, an
     * origin that does not exist is dropped and the version is created without one.
     */
    @Override
    @GHWriteTransaction
    public UIBlueprintVersion importBlueprintVersion(AuthCtx authCtx,
                                                     BlueprintVersionExport blueprintVersionExport,
                                                     boolean ignoreOriginVersionErrors,
                                                     UsersContainersValidationConfig.ValidationBehavior rolesImportValidationBehavior,
                                                     BlueprintVersionExport.MigrationPathImportBehavior migrationPathImportBehavior) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        // Permissions
        permissionsService.checkIsGovernArchitect(authCtx);

        // Premium license
        checkPermissionsService.checkGovernBlueprintDesignerAllowedInCreation("import blueprint version");

        // Validation
        ValidatorUtils.validateThat(blueprintVersionExport != null, "blueprintVersionWithOriginVersion is required");
        // These checks run in order, so the first missing part of the id is the one reported; both
        // blueprintId and versionId must be non-blank.
        ValidatorUtils.validateThat(blueprintVersionExport.blueprintVersion != null, "blueprintVersion is required");
        ValidatorUtils.validateThat(blueprintVersionExport.blueprintVersion.id != null, "blueprintVersion.id is required");
        ValidatorUtils.validateThat(StringUtils.isNotBlank(blueprintVersionExport.blueprintVersion.id.blueprintId), "blueprintVersion.id.blueprintId is required");
        ValidatorUtils.validateThat(StringUtils.isNotBlank(blueprintVersionExport.blueprintVersion.id.versionId), "blueprintVersion.id.versionId is required");

        // Returns the origin id unchanged when it exists or is blank, or null when it is missing
        // and errors are ignored; otherwise a NotFoundException ends the import.
        String originVersionId = prepareOriginVersionForBlueprintVersionImport(
                blueprintVersionExport.blueprintVersion,
                blueprintVersionExport.originVersionId,
                ignoreOriginVersionErrors
        );

        // Creation checks that the target blueprint exists, so a version cannot be imported into a
        // blueprint that is absent.
        performBlueprintVersionCreation(blueprintVersionExport.blueprintVersion, originVersionId);

        // Sign-off configurations
        performSignoffsConfigurationsImport(
                authCtx,
                blueprintVersionExport,
                rolesImportValidationBehavior
        );

        // Migration paths
        if (CollectionUtils.isNotEmpty(blueprintVersionExport.migrationPaths) && migrationPathImportBehavior != BlueprintVersionExport.MigrationPathImportBehavior.IMPORT_WITHOUT_MIGRATIONS) {
            // Paths are attached to the blueprint named in the version id, with the same behavior
            // rule as in the full blueprint import.
            for (BlueprintVersionMigrationPath migrationPath : blueprintVersionExport.migrationPaths) {
                adminBlueprintVersionMigrationPathsService.importBlueprintVersionMigrationPath(
                        authCtx,
                        migrationPath,
                        blueprintVersionExport.blueprintVersion.id.blueprintId,
                        migrationPathImportBehavior
                );
            }
        }

        // --------
        // Return the result
        // --------
        return mapToUIBlueprintVersion(
                authCtx,
                blueprintsDataService.getBlueprintVersion(blueprintVersionExport.blueprintVersion.id)
        );
    }

    /**
     * Exports one version together with the migration paths related to it, unlike the blueprint
     * export which passes null here.
     */
    @Override
    @GHReadonlyTransaction
    public BlueprintVersionExport exportBlueprintVersion(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException {
        // Permissions
        permissionsService.checkIsGovernArchitect(authCtx);

        EnrichedBlueprintVersion bpv = blueprintsDataService.getBlueprintVersion(blueprintVersionId);

        // Paths are looked up by version, so both paths from and to this version can be included,
        // depending on what the data service returns.
        List<BlueprintVersionMigrationPath> migrationPaths = blueprintVersionMigrationPathsDataService.listBlueprintVersionMigrationPathsByRelatedBlueprintVersion(blueprintVersionId);

        return BlueprintVersionExport.buildFromAndFilterUsers(bpv, migrationPaths);
    }

    /**
     * Creates a custom version from a new identifier, optionally starting from an existing origin
     * version of the same blueprint and copying its sign-off configurations.
     */
    @Override
    @GHWriteTransaction
    public UIBlueprintVersion createBlueprintVersion(AuthCtx authCtx,
                                                     String blueprintId,
                                                     String newIdentifier,
                                                     @Nullable String name,
                                                     @Nullable String originVersionId,
                                                     @Nullable BlueprintVersion.IconSettings iconSettings) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        // Permissions
        permissionsService.checkIsGovernArchitect(authCtx);

        // Premium license
        checkPermissionsService.checkGovernBlueprintDesignerAllowedInCreation("create blueprint version");

        // With an origin, the new version starts as a copy of the origin's content; without one,
        // it starts empty; name and icon settings are then set from the arguments either way.
        BlueprintVersion blueprintVersion = prepareBlueprintVersionForCreation(
                blueprintId,
                newIdentifier,
                name,
                originVersionId,
                iconSettings
        );

        // Create it
        performBlueprintVersionCreation(blueprintVersion, originVersionId);

        // Copy the sign-off configurations from the origin blueprint version (if not null)
        performSignoffsConfigurationsCopyFromOrigin(
                originVersionId,
                blueprintVersion
        );

        // --------
        // Return the result
        // --------
        return mapToUIBlueprintVersion(
                authCtx,
                blueprintsDataService.getBlueprintVersion(blueprintVersion.id)
        );
    }

    /**
     * Saves an existing version; dangerZoneAccepted is passed on to the data service unchanged.
     */
    @Override
    @GHWriteTransaction
    public UIBlueprintVersion saveBlueprintVersion(AuthCtx authCtx, BlueprintVersion blueprintVersion, boolean dangerZoneAccepted) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        // Permissions
        permissionsService.checkIsGovernArchitect(authCtx);

        // Premium license
        checkPermissionsService.checkGovernBlueprintDesignerAllowed();

        // Requires an editable version id that exists in both the version and the trace store, and
        // validates the content first.
        EnrichedBlueprintVersion enrichedBlueprintVersion = performBlueprintVersionSave(blueprintVersion, dangerZoneAccepted);

        return mapToUIBlueprintVersion(
                authCtx,
                enrichedBlueprintVersion
        );
    }

    /**
     * Moves a version to a new status; DRAFT is refused, so a version cannot be put back into
     * draft through this method.
     */
    @Override
    @GHWriteTransaction
    public UIBlueprintVersion updateBlueprintVersionStatus(AuthCtx authCtx, BlueprintVersionId blueprintVersionId, BlueprintVersionStatus blueprintVersionStatus) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        // Permissions
        permissionsService.checkIsGovernArchitect(authCtx);

        // Premium license
        checkPermissionsService.checkGovernBlueprintDesignerAllowed();

        EnrichedBlueprintVersion enrichedBlueprintVersion = performBlueprintVersionStatusUpdate(blueprintVersionId, blueprintVersionStatus);

        return mapToUIBlueprintVersion(
                authCtx,
                enrichedBlueprintVersion
        );
    }

    /**
     * Deletion is refused for non-editable versions, unknown ids and versions that still have
     * migration paths related to them.
     */
    @Override
    @GHWriteTransaction
    public void deleteBlueprintVersion(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        // Permissions
        permissionsService.checkIsGovernArchitect(authCtx);

        // Delete it
        performBlueprintVersionDeletion(blueprintVersionId);
    }

    /**
     * Reads one version and maps it with the caller's roles and permissions computed at version
     * level.
     */
    @Override
    @GHWriteTransaction
    public UIBlueprintVersion getBlueprintVersion(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException {
        // Permissions
        permissionsService.checkIsGovernArchitect(authCtx);

        // Get the blueprint version
        EnrichedBlueprintVersion enrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(blueprintVersionId);

        // --------
        // Build the response
        // --------
        return mapToUIBlueprintVersion(
                authCtx,
                enrichedBlueprintVersion
        );
    }

    /**
     * Lists every version of every blueprint, each mapped with its own permissions context.
     */
    @Override
    @GHReadonlyTransaction
    public List<UIBlueprintVersion> listBlueprintVersions(AuthCtx authCtx) throws IOException, DKUSecurityException {
        // Permissions
        permissionsService.checkIsGovernArchitect(authCtx);

        return mapToUIBlueprintVersions(
                authCtx,
                blueprintsDataService.listBlueprintVersions()
        );
    }

    /**
     * Same mapping as above but limited to the versions of one blueprint.
     */
    @Override
    @GHReadonlyTransaction
    public List<UIBlueprintVersion> listBlueprintVersionsByBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException {
        // Permissions
        permissionsService.checkIsGovernArchitect(authCtx);

        return mapToUIBlueprintVersions(
                authCtx,
                blueprintsDataService.listBlueprintVersionsByBlueprint(blueprintId)
        );
    }

    /**
     * Counts across all artifacts with one filter on the given version, returning how many
     * artifacts currently use it.
     */
    @Override
    @GHReadonlyTransaction
    public long countBlueprintVersionExistingArtifacts(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException {
        // Permissions
        permissionsService.checkIsGovernArchitect(authCtx);

        return artifactsDataService.searchArtifactsCount(
                ArtifactSearchSourceConfig.AllArtifactSearchSource.build(),
                Collections.singletonList(
                        ArtifactFilter.BlueprintVersionsArtifactFilter.build(blueprintVersionId)
                )
        );
    }

    // ------------------
    // Private
    // ------------------

    private EnrichedBlueprint performBlueprintCreation(Blueprint blueprint,
                                                       String newIdentifier) throws IOException {
        // A caller-supplied id is refused so that every created blueprint gets an id built from
        // newIdentifier as a custom id.
        if (blueprint.id != null) {
            throw new ValidationException("blueprint.id `" + blueprint.id + "` cannot be set in creation");
        }
        // The id is written into the caller's object; the import path relies on this to read the
        // new id back from the export.
        blueprint.id = IdentifiersUtils.buildBlueprintIdForCustom(newIdentifier);
        // Checked after building the id, so two creations with the same newIdentifier collide here
        // and the second fails.
        if (this.blueprintDAO.exists(blueprint.id)) {
            throw new ValidationException("Blueprint ID already exists: " + blueprint.id);
        }
        // Validation runs before the store, and the true flag marks this as a creation.
        return storeBlueprint(blueprint, true);
    }

    /**
     * Checks run from cheap to costly: blank id, then source, then a lookup in the DAO.
     */
    private EnrichedBlueprint performBlueprintSave(Blueprint blueprint) throws IOException {
        if (StringUtils.isBlank(blueprint.id)) {
            throw new ValidationException("blueprint.id is required");
        }
        // Setting the environment variable DSS_DEV to the exact value "1" lets non-custom
        // blueprints be saved; any other value keeps the restriction.
        if (IdentifiersUtils.getSourceFromBlueprintId(blueprint.id) != IdentifiersUtils.ItemSource.CUSTOM
                && !"1".equals(System.getenv("DSS_DEV"))) { // DEV mode
            throw new ValidationException("Cannot edit a non-custom blueprint with id: " + blueprint.id);
        }
        // Missing blueprints give a NotFoundException rather than a ValidationException, so
        // callers can tell the two apart.
        if (!blueprintDAO.exists(blueprint.id)) {
            throw new NotFoundException("Cannot find blueprint: " + blueprint.id);
        }
        return storeBlueprint(blueprint, false);
    }

    /**
     * Unlike save, no existence check is made here before the data service is asked to delete.
     */
    private void performBlueprintDeletion(String blueprintId) throws IOException {
        if (StringUtils.isBlank(blueprintId)) {
            throw new ValidationException("blueprint.id is required");
        }
        // Same DSS_DEV bypass as for save: with the variable at "1", non-custom blueprints can
        // also be deleted.
        if (IdentifiersUtils.getSourceFromBlueprintId(blueprintId) != IdentifiersUtils.ItemSource.CUSTOM
                && !"1".equals(System.getenv("DSS_DEV"))) { // DEV mode
            throw new ValidationException("Cannot delete a non-custom blueprint with id: " + blueprintId);
        }
        // Versions are listed through the data service; any version left, whatever its status,
        // blocks deletion.
        if (CollectionUtils.isNotEmpty(blueprintsDataService.listBlueprintVersionsByBlueprint(blueprintId))) {
            throw new ValidationException("Cannot delete a blueprint with id: " + blueprintId + " that still has versions");
        }

        blueprintsDataService.deleteBlueprint(blueprintId);
    }

    /**
     * Shared by creation and save so both run the same blueprint validation before storing.
     */
    private EnrichedBlueprint storeBlueprint(Blueprint blueprint, boolean creation) throws IOException {
        blueprintValidationService.validateBlueprint(blueprint);

        return blueprintsDataService.storeBlueprint(blueprint, creation);
    }

    /**
     * Checks an origin version id for an import against the blueprint named in the version being
     * imported, returning the id to use or null to drop it.
     */
    private String prepareOriginVersionForBlueprintVersionImport(
            BlueprintVersion blueprintVersion,
            String originVersionId,
            boolean ignoreOriginVersionErrors
    ) throws IOException {
        // Get the origin blueprint version in the given blueprint
        if (StringUtils.isNotBlank(originVersionId)) {
            // The origin is looked up in the same blueprint as the new version, so an origin from
            // another blueprint cannot be referenced.
            BlueprintVersionId originBlueprintVersionId = BlueprintVersionId.build(blueprintVersion.id.blueprintId, originVersionId);
            if (!blueprintVersionDAO.exists(originBlueprintVersionId)) {
                // When errors are ignored, returning null makes the version be created with no
                // origin rather than failing.
                if (ignoreOriginVersionErrors) {
                    return null;
                } else {
                    throw new NotFoundException("Origin blueprint version not found: " + originVersionId);
                }
            }
        }
        // A blank or null origin id passes through unchanged, meaning no origin is used.
        return originVersionId;
    }

    /**
     * Builds the in-memory version for manual creation; unlike the import path, any non-null
     * origin id, even a blank one, is looked up and must exist.
     */
    private BlueprintVersion prepareBlueprintVersionForCreation(String blueprintId,
                                                                String newIdentifier,
                                                                @Nullable String name,
                                                                @Nullable String originVersionId,
                                                                @Nullable BlueprintVersion.IconSettings iconSettings) throws IOException {
        // Generate the identifier & prepare the object
        BlueprintVersionId blueprintVersionId = BlueprintVersionId.build(blueprintId, IdentifiersUtils.buildBlueprintVersionIdForCustom(newIdentifier));
        BlueprintVersion blueprintVersion;
        // The origin must be in the same blueprint, as the id is built from blueprintId.
        if (originVersionId != null) {
            BlueprintVersionId originBlueprintVersionId = BlueprintVersionId.build(blueprintId, originVersionId);
            EnrichedBlueprintVersion enrichedBlueprintVersionOrigin = this.blueprintVersionDAO.getOrNull(originBlueprintVersionId);
            if (enrichedBlueprintVersionOrigin == null) {
                throw new NotFoundException("Origin blueprint version not found: " + originVersionId);
            }
            // The result of JSON.deepCopy is used as the base, so the origin's content carries
            // over while its id, name and icon settings are replaced below.
            blueprintVersion = JSON.deepCopy(enrichedBlueprintVersionOrigin.blueprintVersion);
        } else {
            blueprintVersion = new BlueprintVersion();
        }

        // Overwriting the id after the copy stops the new version from taking the origin's id.
        blueprintVersion.id = blueprintVersionId;
        blueprintVersion.name = name;
        // Called on both paths, so icon settings come from the arguments even when content was
        // copied from an origin.
        blueprintVersion.updateIconSettings(iconSettings);
        return blueprintVersion;
    }

    /**
     * Shared by manual creation and both import paths; every check here runs before validation and
     * storage.
     */
    private void performBlueprintVersionCreation(BlueprintVersion blueprintVersion, @Nullable String originVersionId) throws IOException {
        BlueprintVersionId blueprintVersionId = blueprintVersion.id;

        // Blueprints flagged by SystemProvidedConstants as system-locked for artifacts cannot
        // receive new versions.
        if (SystemProvidedConstants.isArtifactsSystemLockEnabledForBlueprint(blueprintVersionId.blueprintId)) {
            throw new ValidationException("Cannot create a locked system blueprint");
        }

        // The version part of the id must mark a custom version, which
        // prepareBlueprintVersionForCreation always builds and imports must already carry.
        if (IdentifiersUtils.getSourceFromBlueprintVersionId(blueprintVersionId.versionId) != IdentifiersUtils.ItemSource.CUSTOM) {
            throw new ValidationException("Cannot create a non-custom blueprint version");
        }
        // The parent blueprint must exist, which is why the full import creates the blueprint
        // before any version.
        if (!this.blueprintDAO.exists(blueprintVersionId.blueprintId)) {
            throw new NotFoundException("Blueprint not found: " + blueprintVersionId.blueprintId);
        }
        // An id found in the trace store counts as taken even if the version itself is gone, so
        // such ids cannot be reused.
        if (this.blueprintVersionDAO.exists(blueprintVersionId) || this.blueprintVersionTraceDAO.exists(blueprintVersionId)) {
            throw new ValidationException("Blueprint version ID already exists: " + blueprintVersionId);
        }

        // Validation runs only after all id checks, and the origin id is passed to the data
        // service as given, possibly null.
        this.blueprintVersionValidationService.validateBlueprintVersion(blueprintVersion);
        blueprintsDataService.createBlueprintVersion(blueprintVersion, originVersionId);
    }

    /**
     * Updates an existing version after checking that it is editable and present.
     */
    private EnrichedBlueprintVersion performBlueprintVersionSave(BlueprintVersion blueprintVersion, boolean dangerZoneAccepted) throws IOException {
        if (blueprintVersion.id == null) {
            throw new ValidationException("blueprintVersion.id is required");
        }
        // Editability is decided by BlueprintVersionsUtils from the id alone, before any lookup in
        // the stores.
        if (BlueprintVersionsUtils.blueprintVersionIsNotEditable(blueprintVersion.id)) {
            throw new ValidationException("Cannot edit a non-custom blueprint version with id: " + blueprintVersion.id);
        }
        // The version must exist in both stores; a version missing from either is reported as not
        // found.
        if (!blueprintVersionDAO.exists(blueprintVersion.id) || !blueprintVersionTraceDAO.exists(blueprintVersion.id)) {
            throw new NotFoundException("Blueprint version not found: " + blueprintVersion.id);
        }
        this.blueprintVersionValidationService.validateBlueprintVersion(blueprintVersion);

        return this.blueprintsDataService.saveBlueprintVersion(blueprintVersion, dangerZoneAccepted);
    }

    /**
     * The checks run in order: id, its two parts, a non-null status, not DRAFT, then existence in
     * both stores.
     */
    private EnrichedBlueprintVersion performBlueprintVersionStatusUpdate(BlueprintVersionId blueprintVersionId, BlueprintVersionStatus blueprintVersionStatus) throws IOException {
        if (blueprintVersionId == null) {
            throw new ValidationException("blueprintVersion.id is required");
        }
        if (StringUtils.isBlank(blueprintVersionId.blueprintId)) {
            throw new ValidationException("blueprintVersion.id.blueprintId is required");
        }
        if (StringUtils.isBlank(blueprintVersionId.versionId)) {
            throw new ValidationException("blueprintVersion.id.versionId is required");
        }
        if (blueprintVersionStatus == null) {
            throw new ValidationException("blueprintVersionStatus is required for blueprint version with id: " + blueprintVersionId);
        }
        // Only moves away from DRAFT, or between non-draft statuses, can reach the data service.
        if (blueprintVersionStatus == BlueprintVersionStatus.DRAFT) {
            throw new ValidationException("Cannot set back a blueprint version in draft mode with id: " + blueprintVersionId);
        }
        // Same rule as save: the version must be present in both the version and the trace store.
        if (!blueprintVersionDAO.exists(blueprintVersionId) || !blueprintVersionTraceDAO.exists(blueprintVersionId)) {
            throw new NotFoundException("Blueprint version not found: " + blueprintVersionId);
        }
        return this.blueprintsDataService.updateBlueprintVersionStatus(blueprintVersionId, blueprintVersionStatus);
    }

    /**
     * Deletes a version once its id is complete, editable, present in both stores and free of
     * related migration paths.
     */
    private void performBlueprintVersionDeletion(BlueprintVersionId blueprintVersionId) throws IOException {
        if (blueprintVersionId == null) {
            throw new ValidationException("blueprintVersion.id is required");
        }
        if (StringUtils.isBlank(blueprintVersionId.blueprintId)) {
            throw new ValidationException("blueprintVersion.id.blueprintId is required");
        }
        if (StringUtils.isBlank(blueprintVersionId.versionId)) {
            throw new ValidationException("blueprintVersion.id.versionId is required");
        }
        // The editability check comes before the store lookups, so a non-editable id is refused
        // even if it does not exist.
        if (BlueprintVersionsUtils.blueprintVersionIsNotEditable(blueprintVersionId)) {
            throw new ValidationException("Cannot delete a non-custom blueprint version with id: " + blueprintVersionId);
        }
        if (!blueprintVersionDAO.exists(blueprintVersionId) || !blueprintVersionTraceDAO.exists(blueprintVersionId)) {
            throw new NotFoundException("Blueprint version not found: " + blueprintVersionId);
        }
        // Any migration path related to the version blocks deletion; those paths must be removed
        // first.
        if (!blueprintVersionMigrationPathsDataService.listBlueprintVersionMigrationPathsByRelatedBlueprintVersion(blueprintVersionId).isEmpty()) {
            throw new ValidationException("This blueprint version has existing migration paths related to it: " + blueprintVersionId);
        }
        this.blueprintsDataService.deleteBlueprintVersion(blueprintVersionId);
    }



    /**
     * The permissions context is computed for this caller and this blueprint before mapping, so
     * the UI model reflects what the caller can do on it.
     */
    private UIBlueprint mapToUIBlueprint(AuthCtx authCtx, EnrichedBlueprint enrichedBlueprint) throws IOException {
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtBlueprintLevel(
                authCtx,
                enrichedBlueprint
        );
        return adminUIModelsMapperService.mapEnrichedBlueprintToUIBlueprint(
                assignedRolesAndPermissionsCtx,
                enrichedBlueprint
        );
    }

    /**
     * Maps each blueprint in input order; an empty input gives an empty list.
     */
    private List<UIBlueprint> mapToUIBlueprint(AuthCtx authCtx, List<EnrichedBlueprint> enrichedBlueprints) throws IOException {
        List<UIBlueprint> uiBlueprints = new ArrayList<>();
        for (EnrichedBlueprint enrichedBlueprint : enrichedBlueprints) {
            uiBlueprints.add(
                    mapToUIBlueprint(authCtx, enrichedBlueprint)
            );
        }
        return uiBlueprints;
    }

    /**
     * Same as the blueprint mapping but with the permissions context computed at blueprint version
     * level.
     */
    private UIBlueprintVersion mapToUIBlueprintVersion(AuthCtx authCtx, EnrichedBlueprintVersion enrichedBlueprintVersion) throws IOException {
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(
                authCtx,
                enrichedBlueprintVersion
        );
        return adminUIModelsMapperService.mapEnrichedBlueprintVersionToUIBlueprintVersion(
                assignedRolesAndPermissionsCtx,
                enrichedBlueprintVersion
        );
    }

    /**
     * Maps each version in input order, one permissions computation per version.
     */
    private List<UIBlueprintVersion> mapToUIBlueprintVersions(AuthCtx authCtx, List<EnrichedBlueprintVersion> enrichedBlueprintVersions) throws IOException {
        List<UIBlueprintVersion> uiBlueprintVersions = new ArrayList<>();
        for (EnrichedBlueprintVersion enrichedBlueprintVersion : enrichedBlueprintVersions) {
            uiBlueprintVersions.add(
                    mapToUIBlueprintVersion(authCtx, enrichedBlueprintVersion)
            );
        }
        return uiBlueprintVersions;
    }

    /**
     * Carries the origin version's sign-off configurations over to a newly created version;
     * nothing happens when there is no origin.
     */
    private void performSignoffsConfigurationsCopyFromOrigin(
            String originVersionId,
            BlueprintVersion blueprintVersion
    ) throws IOException {
        // Only a non-null origin id triggers the copy; the origin was already checked to exist
        // when the version was prepared.
        if (originVersionId != null) {
            BlueprintVersionId originBlueprintVersionId = BlueprintVersionId.build(blueprintVersion.id.blueprintId, originVersionId);
            EnrichedBlueprintVersion originBlueprintVersion = blueprintsDataService.getBlueprintVersion(originBlueprintVersionId);
            if (CollectionUtils.isNotEmpty(originBlueprintVersion.signoffsConfigurations)) {
                originBlueprintVersion.signoffsConfigurations.forEach(signoffConfiguration -> {
                    // Each configuration read from the origin has its version id changed to the
                    // new version before storing, so the stored set belongs to the new version.
                    signoffConfiguration.id.blueprintVersionId = blueprintVersion.id;
                });
                this.signoffsDataService.storeSignoffsConfigurations(originBlueprintVersion.signoffsConfigurations, true);
            }
        }
    }

    /**
     * Imports the sign-off configurations listed in a version export, passing the roles validation
     * behavior through for each.
     */
    private void performSignoffsConfigurationsImport(
            AuthCtx authCtx,
            BlueprintVersionExport blueprintVersionWithOriginVersionId,
            UsersContainersValidationConfig.ValidationBehavior rolesImportValidationBehavior
    ) throws LimitsStatusComputer.LicenseLimitException, DKUSecurityException, IOException {
        if (CollectionUtils.isNotEmpty(blueprintVersionWithOriginVersionId.signoffsConfigurations)) {
            for (SignoffConfiguration signoffConfiguration : blueprintVersionWithOriginVersionId.signoffsConfigurations) {
                // Each configuration must have an id, and the version id inside it must equal the
                // id of the version it was exported with.
                ValidatorUtils.validateThat(signoffConfiguration.id != null, "signoffConfiguration.id is mandatory");
                // This match prevents a configuration from being imported onto a different version
                // than the one it was exported with.
                ValidatorUtils.validateThat(blueprintVersionWithOriginVersionId.blueprintVersion.id.equals(signoffConfiguration.id.blueprintVersionId), "The blueprint version id specified in the sign-off configuration must match the outer blueprint version id");
                this.adminBlueprintVersionSignoffConfigurationsService.importSignoffConfiguration(authCtx, signoffConfiguration, rolesImportValidationBehavior);
            }
        }
    }
}
