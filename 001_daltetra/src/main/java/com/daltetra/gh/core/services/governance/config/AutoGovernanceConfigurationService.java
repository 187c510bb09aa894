package com.daltetra.gh.core.services.governance.config;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfigurationWithResolvedParent;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfigurationWithSource;
import com.daltetra.gh.core.models.governance.AutoGovernanceAction;
import com.daltetra.gh.core.models.governance.AutoGovernanceConfigurationSource;
import com.daltetra.gh.core.models.governance.AutoGovernanceEffectiveAction;
import com.daltetra.gh.core.models.governance.AutoGovernanceScriptOutput;
import com.daltetra.gh.core.models.governance.EffectiveGovernanceSettings;
import com.daltetra.gh.core.models.governance.InputGovernanceSettings;
import com.daltetra.gh.core.models.governance.InstanceAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.AutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.AutoGovernanceStatus;
import com.daltetra.gh.core.models.governance.ModelAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.ProjectAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.governance.IGovernancePermissionService;
import com.daltetra.gh.core.services.governance.script.IAutoGovernanceScriptService;
import com.daltetra.gh.core.services.roles_and_permissions.ICheckPermissionsService;
import com.daltetra.gh.core.services.roles_and_permissions.IRolesAndPermissionsService;
import com.daltetra.gh.core.services.roles_and_permissions.context.UserRolesCacheContext;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.IAutomaticConfigurationValidationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionDAO;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AutoGovernanceConfigurationService implements IAutoGovernanceConfigurationService {

    @Autowired
    private IArtifactsDataService artifactsDataService;

    @Autowired
    private IAutoGovernanceConfigurationDataService autoGovernanceConfigurationDataService;

    @Autowired
    private IBlueprintVersionDAO blueprintVersionDAO;

    @Autowired
    private IBlueprintsDataService blueprintsDataService;

    @Autowired
    private IGovernancePermissionService governancePermissionService;

    @Autowired
    private IAutomaticConfigurationValidationService automaticConfigurationValidationService;

    @Autowired
    private IAutoGovernanceScriptService autoGovernanceScriptService;

    @Autowired
    private IRolesAndPermissionsService rolesAndPermissionsService;

    @Autowired
    private ICheckPermissionsService checkPermissionsService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    /**
     * Get the AutoGovern configuration that applies to the specified artifact (Daltetra Project or Saved Model)
     */
    @GHReadonlyTransaction
    public ArtifactAutoGovernanceConfigurationWithSource getEffectiveArtifactConfigurationWithSource(AuthCtx authCtx,
                                                                                              String artifactId)
            throws IOException, DKUSecurityException {
        // The system provided blueprint (DALTETRA_PROJECT or DALTETRA_SAVED_MODEL) represents the daltetra artifact for which we are trying the govern.
        EnrichedArtifact daltetraItemToGovernEnrichedArtifact = artifactsDataService.getArtifact(artifactId);

        // Reading needs only the read-govern license. Delete and upsert pass true here and need
        // write-govern.
        checkUserGovernLicenseAndArtifactReadPermissions(authCtx, daltetraItemToGovernEnrichedArtifact, false);
        validateFetchedConfigIsOnADaltetraArtifact(daltetraItemToGovernEnrichedArtifact);

        return autoGovernanceConfigurationDataService.getEffectiveArtifactAutoGovernConfiguration(artifactId);
    }

    @GHReadonlyTransaction
    public List<ArtifactAutoGovernanceConfigurationWithSource> getEffectiveConfigurationsForGovernProject(AuthCtx authCtx,
                                                                                                          String artifactId)
            throws IOException, DKUSecurityException {
        // The artifact to read must be based on the system provided blueprint GOVERN_PROJECT.
        EnrichedArtifact governItemToRead = artifactsDataService.getArtifact(artifactId);

        // The roles cache is shared across all per-artifact permission checks in the loop. It is
        // discarded when the try block exits.
        try (UserRolesCacheContext.ContextContainer ignored = UserRolesCacheContext.attachNewContext()) {
            checkUserGovernLicenseAndArtifactReadPermissions(authCtx, governItemToRead, false);
            validateFetchedConfigIsOnAGovernProject(governItemToRead);

            // If someone has an instance-wide config, and the user only has the right to read only one daltetra project (and not GM/GB/GMV),
            //    the effective configurations for the Govern Project will contain one GMV, referencing a parentArtifact (Daltetra Project) the user can't see.
            // When showing the configurations, we need to filter theses out.
            List<ArtifactAutoGovernanceConfigurationWithSource> allowedToSeeDaltetraConfigs =
                    new ArrayList<>();
            // The effective list can hold configurations for Daltetra artifacts the user cannot
            // read. Those are dropped here, one at a time, rather than failing the whole call.
            for (ArtifactAutoGovernanceConfigurationWithSource cfg : autoGovernanceConfigurationDataService.getEffectiveConfigurationsForGovernProject(governItemToRead)) {
                String currId = cfg.artifactAutoGovernanceConfiguration.artifactId;
                try {
                    EnrichedArtifact daltetraItemToGovernEnrichedArtifact = artifactsDataService.getArtifact(currId);
                    checkUserGovernLicenseAndArtifactReadPermissions(authCtx, daltetraItemToGovernEnrichedArtifact, false);
                    validateFetchedConfigIsOnADaltetraArtifact(daltetraItemToGovernEnrichedArtifact);

                    allowedToSeeDaltetraConfigs.add(cfg);
                } catch (UnauthorizedException e) {
                    // can't read the artifact, and therefore can't read the configuration
                }
            }
            return allowedToSeeDaltetraConfigs;
        }
    }

    /**
     * Delete any configuration pushed directly on the given DSSArtifact
     * Requires:
     *  - Govern License (WRITE_GOVERN)
     *  - Can see the given DSS Artifact
     *  - Must have CreateArtifactPermission for at least one BPV of each relevant BP at the configuration level
     */
    @Override
    @GHWriteTransaction
    public void deleteConfigurationForArtifact(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException {
        // The system provided blueprint (DALTETRA_PROJECT or DALTETRA_SAVED_MODEL) represents the daltetra artifact for which we are trying the govern.
        EnrichedArtifact daltetraItemToGovernEnrichedArtifact = artifactsDataService.getArtifact(artifactId);

        // The license and read checks come before the type check, so a user without access gets an
        // authorization error rather than one that shows the artifact's blueprint.
        checkUserGovernLicenseAndArtifactReadPermissions(authCtx, daltetraItemToGovernEnrichedArtifact, true);
        validateFetchedConfigIsOnADaltetraArtifact(daltetraItemToGovernEnrichedArtifact);
        checkUserCanDeleteGovernanceConfiguration(authCtx, artifactId);

        autoGovernanceConfigurationDataService.deleteDSSArtifactAutoGovernConfiguration(artifactId);
    }

    /**
     * Create or update the AutoGovern configuration pushed directly on the given DSSArtifact
     * Requires:
     *  - Govern License (WRITE_GOVERN)
     *  - Can see the given DSS Artifact
     *  - Must have the create permissions relevant to the modified parts of the configuration
     */
    @Override
    @GHWriteTransaction
    public ArtifactAutoGovernanceConfigurationWithResolvedParent upsertConfigurationForArtifact(
            AuthCtx authCtx,
            ArtifactAutoGovernanceConfiguration artifactAutoGovernanceConfiguration)
            throws IOException, DKUSecurityException {

        // This checks shape only: an enabled scope needs a blueprint version of the matching
        // blueprint. Existence is checked later, for changed enabled scopes only, in the
        // permission check.
        automaticConfigurationValidationService.validateArtifactAutoGovernanceConfiguration(artifactAutoGovernanceConfiguration, false);

        // The system provided blueprint (DALTETRA_PROJECT or DALTETRA_SAVED_MODEL) represents the daltetra artifact for which we are trying the govern.
        EnrichedArtifact daltetraItemToGovernEnrichedArtifact = artifactsDataService.getArtifact(artifactAutoGovernanceConfiguration.artifactId);

        checkUserGovernLicenseAndArtifactReadPermissions(authCtx, daltetraItemToGovernEnrichedArtifact, true);
        validateFetchedConfigIsOnADaltetraArtifact(daltetraItemToGovernEnrichedArtifact);
        governancePermissionService.checkUserCanModifyGovernanceConfiguration(authCtx, artifactAutoGovernanceConfiguration);

        autoGovernanceConfigurationDataService.upsertDSSArtifactAutoGovernConfiguration(artifactAutoGovernanceConfiguration);
        return buildConfigurationWithResolvedParent(daltetraItemToGovernEnrichedArtifact);
    }

    /**
     * Null means nothing is stored directly on the artifact, so the delete is allowed without any
     * permission check; an inherited instance-wide configuration is not what gets deleted here.
     */
    private void checkUserCanDeleteGovernanceConfiguration(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException {
        ArtifactAutoGovernanceConfiguration currentlyStoredConfiguration =
                autoGovernanceConfigurationDataService.getDSSArtifactAutoGovernConfigurationOrNull(artifactId);
        if(currentlyStoredConfiguration == null) {
            return;
        }
        try (UserRolesCacheContext.ContextContainer ignored = UserRolesCacheContext.attachNewContext()) {
            // We allow the deletion of a BP scope only if user has permissions to create a BPV for this particular BP at the configuration level
            //   This doesn't check the status of the configuration.

            // The configuration is of type DSSProjectAutoGovernConfiguration (scoped to a Daltetra Project), it should contain 3 different BlueprintScopes (MODEL, BUNDLE, MODEL_VERSION)
            //    These 3 blueprints must be censused as they depend on the current Daltetra project.
            // If the user lacks permission to create any of these 3 artifact types (for any BPV of the BP), the user is not allowed to delete this configuration.
            boolean hasAtLeastOneBPVInEachProjectConfiguration = (currentlyStoredConfiguration instanceof ProjectAutoGovernanceConfiguration) &&
                    (
                        governancePermissionService.hasAtLeastOneBPVWithCreatePermission(authCtx, SystemProvidedConstants.GOVERN_MODEL.blueprintId) &&
                        governancePermissionService.hasAtLeastOneBPVWithCreatePermission(authCtx, SystemProvidedConstants.GOVERN_BUNDLE.blueprintId) &&
                        governancePermissionService.hasAtLeastOneBPVWithCreatePermission(authCtx, SystemProvidedConstants.GOVERN_MODEL_VERSION.blueprintId)
                    );
            // The configuration is of type DSSModelAutoGovernConfiguration (scoped to a Daltetra SavedModel), it should contain 1 different BlueprintScopes (MODEL_VERSION)
            //    This blueprint (DATA_SAVED_MODEL) is censused as being a constant system provided blueprint. It doesn't depend on the Daltetra project.
            // If the user has permission to create this artifact type (for any BPV of the BP), the user is allowed to delete this configuration.
            boolean hasAtLeastOneBPVInModelConfiguration = (currentlyStoredConfiguration instanceof ModelAutoGovernanceConfiguration) &&
                    governancePermissionService.hasAtLeastOneBPVWithCreatePermission(authCtx, SystemProvidedConstants.GOVERN_MODEL_VERSION.blueprintId);

            // Passing needs only one of the two checks. A stored config that is neither a Project
            // nor a Model configuration fails both and is always denied.
            if(!hasAtLeastOneBPVInModelConfiguration && !hasAtLeastOneBPVInEachProjectConfiguration) {
                // Some users will have permission to create GMV but not GM or GB (or combination of), this will allow them to delete their own configurations.
                //   It will however give them the right the revoke another user configuration. We consider this to be acceptable.
                // It would be way harder (boolean matrix with 3 dimensions) to check that the user can create one version of each artifact type.
                String levelOfArtifact = (currentlyStoredConfiguration instanceof ProjectAutoGovernanceConfiguration) ? "project" : "model";
                throw new UnauthorizedException("Permission denied: unable to delete AutoGovernance config for artifact: " +
                        artifactId +" at level: " + levelOfArtifact, "autogovern-config-delete-denied");
            }
        }
    }

    private void checkUserCanModifyGovernanceConfiguration(AuthCtx authCtx, ArtifactAutoGovernanceConfiguration pushedConfiguration) throws IOException, DKUSecurityException {
        ArtifactAutoGovernanceConfiguration currentlyStoredConfiguration =
                autoGovernanceConfigurationDataService.getDSSArtifactAutoGovernConfigurationOrNull(pushedConfiguration.artifactId);

        Map<String, AutoGovernanceConfiguration> blueprintIdAndCorrespondingAutoGovernConfigurationDiff = new HashMap<>();

        // The configuration types are checked here to raise an explicit exception early in the process.
        if(pushedConfiguration instanceof ProjectAutoGovernanceConfiguration) {
            // The pushed type must match the stored type. Because this throws, the casts below
            // never fail: the stored value is either null or a project configuration.
            if(currentlyStoredConfiguration != null && !(currentlyStoredConfiguration instanceof ProjectAutoGovernanceConfiguration)) {
                // Users can't update a Model configuration into a Project configuration.
                //   For them to do so, they must first delete the existing configuration, and then add a new one (at the Project level).
                throw new ValidationException("Pushed configuration is of type DSSProjectAutoGovernConfiguration while current configuration is of type DSSModelAutoGovernConfiguration");
            }
            ProjectAutoGovernanceConfiguration pushedDssProjectConfiguration =
                    (ProjectAutoGovernanceConfiguration) pushedConfiguration;
            ProjectAutoGovernanceConfiguration currentlyStoredProjectConfiguration =
                    (ProjectAutoGovernanceConfiguration) currentlyStoredConfiguration;

            // Only the scopes whose sub-configuration differs from the stored one are added to the
            // diff. With nothing stored, all three are added. An unchanged scope needs no create
            // permission, so users can resubmit scopes they could not have created.
            if (currentlyStoredProjectConfiguration == null ||
                    !pushedDssProjectConfiguration.modelVersionsConfig.equals(currentlyStoredProjectConfiguration.modelVersionsConfig)) {
                blueprintIdAndCorrespondingAutoGovernConfigurationDiff.put(SystemProvidedConstants.GOVERN_MODEL_VERSION.blueprintId,
                        ((ProjectAutoGovernanceConfiguration) pushedConfiguration).modelVersionsConfig);
            }

            if (currentlyStoredProjectConfiguration == null ||
                    !pushedDssProjectConfiguration.modelsConfig.equals(currentlyStoredProjectConfiguration.modelsConfig)) {
                blueprintIdAndCorrespondingAutoGovernConfigurationDiff.put(SystemProvidedConstants.GOVERN_MODEL.blueprintId,
                        ((ProjectAutoGovernanceConfiguration) pushedConfiguration).modelsConfig);
            }

            if (currentlyStoredProjectConfiguration == null ||
                    !pushedDssProjectConfiguration.bundlesConfig.equals(currentlyStoredProjectConfiguration.bundlesConfig)) {
                blueprintIdAndCorrespondingAutoGovernConfigurationDiff.put(SystemProvidedConstants.GOVERN_BUNDLE.blueprintId,
                        ((ProjectAutoGovernanceConfiguration) pushedConfiguration).bundlesConfig);
            }
        } else if(pushedConfiguration instanceof ModelAutoGovernanceConfiguration) {
            if(currentlyStoredConfiguration != null && !(currentlyStoredConfiguration instanceof ModelAutoGovernanceConfiguration)) {
                // Users can't update a Project configuration into a Model configuration.
                //   For them to do so, they must first delete the existing configuration, and then add a new one (at the Model level).
                throw new ValidationException("Pushed configuration is of type DSSModelAutoGovernConfiguration while current configuration is of type DSSProjectAutoGovernConfiguration");
            }

            // Same rule as the project branch with a single scope. The cast of the stored config
            // is reached only when it is non-null, so it is always a Model configuration at this
            // point.
            if(currentlyStoredConfiguration == null ||
                    !((ModelAutoGovernanceConfiguration) pushedConfiguration).modelVersionsConfig
                            .equals(((ModelAutoGovernanceConfiguration) currentlyStoredConfiguration).modelVersionsConfig)) {
                blueprintIdAndCorrespondingAutoGovernConfigurationDiff.put(SystemProvidedConstants.GOVERN_MODEL_VERSION.blueprintId,
                        ((ModelAutoGovernanceConfiguration) pushedConfiguration).modelVersionsConfig);
            }
        }

        // One roles cache context covers every scope check in this request, so the same blueprint
        // version is not recomputed per scope. It is closed when the block ends.
        try (UserRolesCacheContext.ContextContainer ignored = UserRolesCacheContext.attachNewContext()) {
            for (Map.Entry<String, AutoGovernanceConfiguration> bpIdAndAGC : blueprintIdAndCorrespondingAutoGovernConfigurationDiff.entrySet()) {
                String blueprintId = bpIdAndAGC.getKey();
                AutoGovernanceConfiguration autoGovernanceConfiguration = bpIdAndAGC.getValue();

                // Enabling a scope needs create permission on the exact blueprint version it
                // names. Disabling needs create permission on at least one version of that
                // blueprint. A status other than these two passes without any check.
                if (autoGovernanceConfiguration.status == AutoGovernanceStatus.ENABLED) {
                    // checkPermissionsService.checkArtifactCreatePermission needs an up-to-date and valid enrichedBlueprintVersion
                    validateAutoGovernConfig(autoGovernanceConfiguration, blueprintId, true);
                    // Validation runs with checkBPVExists set to true first, so this lookup only
                    // ever gets an existing version of the right blueprint.
                    EnrichedBlueprintVersion enrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(autoGovernanceConfiguration.blueprintVersionId);

                    AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx =
                            rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(authCtx,
                                    enrichedBlueprintVersion);

                    checkPermissionsService.checkArtifactCreatePermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem,
                            autoGovernanceConfiguration.blueprintVersionId.blueprintId);
                } else if(autoGovernanceConfiguration.status == AutoGovernanceStatus.DISABLED &&
                        !governancePermissionService.hasAtLeastOneBPVWithCreatePermission(authCtx, blueprintId)) {
                    throw new UnauthorizedException("Permission denied: unable to disable AutoGovernance config for artifact: " +
                            pushedConfiguration.artifactId +" at level: " + blueprintId, "autogovern-config-upsert-denied");
                }
            }
        }
    }

    /**
     * License first, then read permission on the artifact itself. A failure in either one throws.
     */
    @Override
    @GHReadonlyTransaction
    public void checkUserGovernLicenseAndArtifactReadPermissions(AuthCtx authCtx,
                                                                 EnrichedArtifact daltetraItemToGovernEnrichedArtifact,
                                                                 boolean needsWriteGovern) throws IOException, DKUSecurityException {
        if (needsWriteGovern) {
            licenseEnforcementService.checkWriteGovernAllowed(authCtx);
        } else {
            licenseEnforcementService.checkReadGovernAllowed(authCtx);
        }

        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx =
                rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authCtx, daltetraItemToGovernEnrichedArtifact);

        checkPermissionsService.checkArtifactReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, daltetraItemToGovernEnrichedArtifact.artifact.id);
    }

    /**
     * Get the instance-wide AutoGovern
     * Requires:
     *  - Read Governance license
     */
    @Override
    @GHReadonlyTransaction
    public InstanceAutoGovernanceConfiguration getInstanceAutoGovernanceConfiguration(AuthCtx authCtx) throws IOException, DKUSecurityException {
        licenseEnforcementService.checkReadGovernAllowed(authCtx);
        return autoGovernanceConfigurationDataService.getInstanceAutoGovernConfiguration();
    }

    /**
     * Create an instance-wide AutoGovern configuration
     * Requires:
     *  - MANAGE_GOVERN instance permission
     */
    @Override
    @GHWriteTransaction
    public ProjectAutoGovernanceConfiguration upsertInstanceAutoGovernConfiguration(
            AuthCtx authCtx,
            ProjectAutoGovernanceConfiguration dssProjectAutoGovernConfiguration)
            throws IOException, DKUSecurityException {

        // Throw an exception if user can't create instance wide AutoGovernConfig
        permissionsService.checkIsGovernArchitect(authCtx);
        // The instance-wide configuration is never tied to an artifact, so a non-null artifactId
        // is rejected before any other validation.
        ValidatorUtils.validateThat(dssProjectAutoGovernConfiguration.artifactId == null,
                "Instance AutoGovernConfiguration should contain a null artifactId");

        // Here the blueprint version must already exist for every enabled scope. No per-blueprint
        // create permission is checked, because MANAGE_GOVERN covers it.
        validateDSSArtifactAutoGovernInputFromUser(dssProjectAutoGovernConfiguration, true);

        return autoGovernanceConfigurationDataService.upsertInstanceAutoGovernConfiguration(dssProjectAutoGovernConfiguration);
    }

    /**
     * The non-project branch casts without a check, so any configuration that is not a Project
     * configuration must be a Model configuration, or a ClassCastException results.
     */
    private void validateDSSArtifactAutoGovernInputFromUser(ArtifactAutoGovernanceConfiguration artifactAutoGovernanceConfiguration,
                                                            boolean checkBPVExists)
            throws IOException {
        // 1. Check that BPV belongs to the right BP
        // 2. If checkBPVExists is true, check that the BPV requested exists
        if(artifactAutoGovernanceConfiguration instanceof ProjectAutoGovernanceConfiguration) {
            validateAutoGovernConfig(((ProjectAutoGovernanceConfiguration) artifactAutoGovernanceConfiguration).bundlesConfig, SystemProvidedConstants.GOVERN_BUNDLE.blueprintId,
                    checkBPVExists);
            validateAutoGovernConfig(((ProjectAutoGovernanceConfiguration) artifactAutoGovernanceConfiguration).modelsConfig, SystemProvidedConstants.GOVERN_MODEL.blueprintId,
                    checkBPVExists);
            validateAutoGovernConfig(((ProjectAutoGovernanceConfiguration) artifactAutoGovernanceConfiguration).modelVersionsConfig, SystemProvidedConstants.GOVERN_MODEL_VERSION.blueprintId,
                    checkBPVExists);
        } else {
            validateAutoGovernConfig(((ModelAutoGovernanceConfiguration) artifactAutoGovernanceConfiguration).modelVersionsConfig, SystemProvidedConstants.GOVERN_MODEL_VERSION.blueprintId,
                    checkBPVExists);
        }
    }

    /**
     * Only an ENABLED configuration is checked further. A DISABLED one may leave
     * blueprintVersionId null or pointing anywhere.
     */
    private void validateAutoGovernConfig(AutoGovernanceConfiguration autoGovernanceConfiguration,
                                                 String blueprintIdAtLevel, boolean checkBPVExists) throws IOException {
        ValidatorUtils.validateThat(autoGovernanceConfiguration != null, "AutoGovernConfiguration can't be null");

        if(autoGovernanceConfiguration.status == AutoGovernanceStatus.ENABLED) {
            if(autoGovernanceConfiguration.blueprintVersionId == null) {
                throw new ValidationException("blueprintVersionId must be provided for an enabled autoGovernanceConfiguration for level: " + blueprintIdAtLevel);
            }
            // Example: a bundle scope whose version belongs to the GOVERN_MODEL blueprint is
            // rejected, because each scope may only use versions of its own blueprint.
            if(!blueprintIdAtLevel.equals(autoGovernanceConfiguration.blueprintVersionId.blueprintId)) {
                throw new ValidationException("Can't use blueprint version id: " + autoGovernanceConfiguration.blueprintVersionId + " as an auto-govern template for level: " + blueprintIdAtLevel);
            }

            if(checkBPVExists) {
                ValidatorUtils.validateThat(blueprintVersionDAO.exists(autoGovernanceConfiguration.blueprintVersionId), "Blueprint version '%s' does not exists", autoGovernanceConfiguration.blueprintVersionId);
            }
        }
    }

    private void validateFetchedConfigIsOnADaltetraArtifact(EnrichedArtifact artifact) {
        validateFetchedConfigBlueprintMatchesPossibleList(artifact.blueprint.id, List.of(
                SystemProvidedConstants.DALTETRA_PROJECT.blueprintId,
                SystemProvidedConstants.DALTETRA_SAVED_MODEL.blueprintId));
    }

    private void validateFetchedConfigIsOnAGovernProject(EnrichedArtifact artifact) {
        validateFetchedConfigBlueprintMatchesPossibleList(artifact.blueprint.id, List.of(SystemProvidedConstants.GOVERN_PROJECT.blueprintId));
    }

    /**
     * The message lists the allowed ids joined by " or ", for example the project id or the saved
     * model id, next to the id actually given.
     */
    private void validateFetchedConfigBlueprintMatchesPossibleList(String artifactBlueprintId, List<String> blueprintListToMatch) {
        String expectedValues = String.join(" or ", blueprintListToMatch);
        ValidatorUtils.validateThat(blueprintListToMatch.contains(artifactBlueprintId), "AutoGovernConfiguration can't be fetched for an artifact other than '%s', given '%s", expectedValues, artifactBlueprintId);
    }

    /**
     * The artifact's own configuration (if any) with its parent's: a saved model's parent is its
     * project when that project has a configuration of its own, otherwise (and for projects) the
     * instance configuration. Requires the read-govern license and read permission on the artifact.
     */
    @Override
    @GHReadonlyTransaction
    public ArtifactAutoGovernanceConfigurationWithResolvedParent getAutoGovernanceConfigurationWithResolvedParent(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException {
        EnrichedArtifact daltetraItemToGovernEnrichedArtifact = artifactsDataService.getArtifact(artifactId);
        checkUserGovernLicenseAndArtifactReadPermissions(authCtx, daltetraItemToGovernEnrichedArtifact, false);
        validateFetchedConfigIsOnADaltetraArtifact(daltetraItemToGovernEnrichedArtifact);
        return buildConfigurationWithResolvedParent(daltetraItemToGovernEnrichedArtifact);
    }

    /**
     * What auto-governance would do for the given Daltetra item (project, bundle, saved model or
     * saved model version), with INHERIT resolved upwards. Requires the read-govern license and read
     * permission on the item.
     */
    @Override
    @GHReadonlyTransaction
    public EffectiveGovernanceSettings getEffectiveConfigurationForArtifact(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException {
        EnrichedArtifact daltetraItem = artifactsDataService.getArtifact(artifactId);
        checkUserGovernLicenseAndArtifactReadPermissions(authCtx, daltetraItem, false);

        Artifact artifact = daltetraItem.artifact;
        InstanceAutoGovernanceConfiguration instanceConfiguration = autoGovernanceConfigurationDataService.getInstanceAutoGovernConfiguration();
        AutoGovernanceConfiguration itemConfiguration = resolveItemConfiguration(artifact, instanceConfiguration);
        AutoGovernanceEffectiveAction action = AutoGovernanceEffectiveAction.mapFrom(itemConfiguration.action);

        if (SystemProvidedConstants.DALTETRA_PROJECT.matchBlueprint(artifact.blueprintVersionId)) {
            ArtifactAutoGovernanceConfiguration own = autoGovernanceConfigurationDataService.getDSSArtifactAutoGovernConfigurationOrNull(artifact.id);
            ProjectAutoGovernanceConfiguration childrenConfiguration = own != null ? (ProjectAutoGovernanceConfiguration) own
                    : ProjectAutoGovernanceConfiguration.build(null, instanceConfiguration.bundlesConfig, instanceConfiguration.modelsConfig, instanceConfiguration.modelVersionsConfig);
            return EffectiveGovernanceSettings.ProjectSettings.build(action, AutoGovernanceStatus.AUTO, itemConfiguration.blueprintVersionId, null, childrenConfiguration,
                    own != null ? AutoGovernanceConfigurationSource.SELF : AutoGovernanceConfigurationSource.INSTANCE);
        } else if (SystemProvidedConstants.DALTETRA_SAVED_MODEL.matchBlueprint(artifact.blueprintVersionId)) {
            ArtifactAutoGovernanceConfiguration own = autoGovernanceConfigurationDataService.getDSSArtifactAutoGovernConfigurationOrNull(artifact.id);
            if (own != null) {
                return EffectiveGovernanceSettings.ModelSettings.build(action, AutoGovernanceStatus.AUTO, itemConfiguration.blueprintVersionId, (ModelAutoGovernanceConfiguration) own, AutoGovernanceConfigurationSource.SELF);
            }
            ProjectAutoGovernanceConfiguration projectConfiguration = getProjectConfigurationOrNull(artifact);
            AutoGovernanceConfiguration modelVersionsConfiguration = resolve(projectConfiguration != null ? projectConfiguration.modelVersionsConfig : null, instanceConfiguration.modelVersionsConfig);
            return EffectiveGovernanceSettings.ModelSettings.build(action, AutoGovernanceStatus.AUTO, itemConfiguration.blueprintVersionId,
                    ModelAutoGovernanceConfiguration.build(null, modelVersionsConfiguration),
                    projectConfiguration != null ? AutoGovernanceConfigurationSource.PROJECT : AutoGovernanceConfigurationSource.INSTANCE);
        } else if (SystemProvidedConstants.DALTETRA_BUNDLE.matchBlueprint(artifact.blueprintVersionId)) {
            return EffectiveGovernanceSettings.BundleSettings.build(action, AutoGovernanceStatus.AUTO, itemConfiguration.blueprintVersionId);
        } else {
            return EffectiveGovernanceSettings.ModelVersionSettings.build(action, AutoGovernanceStatus.AUTO, itemConfiguration.blueprintVersionId);
        }
    }

    /**
     * The settings auto-governance applies to the given Daltetra item: the configuration of its
     * level taken from its parents (INHERIT resolved upwards to the instance), or, for RUN_SCRIPT,
     * the output of the instance script (run only with the advanced license). No permission check.
     * A write transaction, as the script service runs in one.
     */
    @Override
    @GHWriteTransaction
    public InputGovernanceSettings getInputGovernanceConfiguration(String artifactId) throws IOException {
        EnrichedArtifact daltetraItem = artifactsDataService.getArtifact(artifactId);
        Artifact artifact = daltetraItem.artifact;
        AutoGovernanceConfiguration itemConfiguration = resolveItemConfiguration(artifact, autoGovernanceConfigurationDataService.getInstanceAutoGovernConfiguration());

        AutoGovernanceScriptOutput output;
        if (itemConfiguration.action == AutoGovernanceAction.RUN_SCRIPT) {
            output = autoGovernanceScriptService.runScriptOnArtifactIfAdvancedLicense(daltetraItem, licenseEnforcementService.isGovernBlueprintDesignerAllowed());
        } else {
            output = AutoGovernanceScriptOutput.build(AutoGovernanceEffectiveAction.mapFrom(itemConfiguration.action), itemConfiguration.blueprintVersionId);
        }

        if (SystemProvidedConstants.DALTETRA_PROJECT.matchBlueprint(artifact.blueprintVersionId)) {
            InputGovernanceSettings.CommonProjectSettings projectSettings = output.projectExistingArtifactId != null
                    ? InputGovernanceSettings.ExistingProjectSettings.build(output.projectExistingArtifactId)
                    : InputGovernanceSettings.ProjectSettings.build(output.action, output.blueprintVersionId, output.projectBusinessInitiativeArtifactId, output.artifactPrefill);
            projectSettings.projectAutoGovernanceConfiguration = (ProjectAutoGovernanceConfiguration) output.childrenConfiguration;
            return projectSettings;
        } else if (SystemProvidedConstants.DALTETRA_SAVED_MODEL.matchBlueprint(artifact.blueprintVersionId)) {
            InputGovernanceSettings.ModelSettings modelSettings = InputGovernanceSettings.ModelSettings.build(output.action, output.blueprintVersionId, output.artifactPrefill);
            modelSettings.modelAutoGovernanceConfiguration = (ModelAutoGovernanceConfiguration) output.childrenConfiguration;
            return modelSettings;
        } else if (SystemProvidedConstants.DALTETRA_BUNDLE.matchBlueprint(artifact.blueprintVersionId)) {
            return InputGovernanceSettings.BundleSettings.build(output.action, output.blueprintVersionId, output.artifactPrefill);
        } else {
            return InputGovernanceSettings.ModelVersionSettings.build(output.action, output.blueprintVersionId, output.artifactPrefill);
        }
    }

    private ArtifactAutoGovernanceConfigurationWithResolvedParent buildConfigurationWithResolvedParent(EnrichedArtifact daltetraItem) throws IOException {
        InstanceAutoGovernanceConfiguration instanceConfiguration = autoGovernanceConfigurationDataService.getInstanceAutoGovernConfiguration();
        ArtifactAutoGovernanceConfiguration own = autoGovernanceConfigurationDataService.getDSSArtifactAutoGovernConfigurationOrNull(daltetraItem.artifact.id);
        ProjectAutoGovernanceConfiguration projectConfiguration = SystemProvidedConstants.DALTETRA_SAVED_MODEL.matchBlueprint(daltetraItem.artifact.blueprintVersionId)
                ? getProjectConfigurationOrNull(daltetraItem.artifact) : null;
        if (projectConfiguration != null) {
            // The project's INHERIT entries are replaced by the instance ones.
            ProjectAutoGovernanceConfiguration resolvedProjectConfiguration = ProjectAutoGovernanceConfiguration.build(projectConfiguration.artifactId,
                    resolve(projectConfiguration.bundlesConfig, instanceConfiguration.bundlesConfig),
                    resolve(projectConfiguration.modelsConfig, instanceConfiguration.modelsConfig),
                    resolve(projectConfiguration.modelVersionsConfig, instanceConfiguration.modelVersionsConfig));
            return ArtifactAutoGovernanceConfigurationWithResolvedParent.build(daltetraItem.artifact.id, resolvedProjectConfiguration, projectConfiguration, AutoGovernanceConfigurationSource.PROJECT, own);
        }
        return ArtifactAutoGovernanceConfigurationWithResolvedParent.build(daltetraItem.artifact.id, instanceConfiguration, instanceConfiguration, AutoGovernanceConfigurationSource.INSTANCE, own);
    }

    /**
     * The configuration that applies to the item itself, read from its parents: projects from the
     * instance; bundles and saved models from their project, then the instance; saved model versions
     * from their saved model, then its project, then the instance. Other items do nothing.
     */
    private AutoGovernanceConfiguration resolveItemConfiguration(Artifact artifact, InstanceAutoGovernanceConfiguration instanceConfiguration) throws IOException {
        if (SystemProvidedConstants.DALTETRA_PROJECT.matchBlueprint(artifact.blueprintVersionId)) {
            return instanceConfiguration.projectsConfig;
        } else if (SystemProvidedConstants.DALTETRA_BUNDLE.matchBlueprint(artifact.blueprintVersionId)) {
            ProjectAutoGovernanceConfiguration projectConfiguration = getProjectConfigurationOrNull(artifact);
            return resolve(projectConfiguration != null ? projectConfiguration.bundlesConfig : null, instanceConfiguration.bundlesConfig);
        } else if (SystemProvidedConstants.DALTETRA_SAVED_MODEL.matchBlueprint(artifact.blueprintVersionId)) {
            ProjectAutoGovernanceConfiguration projectConfiguration = getProjectConfigurationOrNull(artifact);
            return resolve(projectConfiguration != null ? projectConfiguration.modelsConfig : null, instanceConfiguration.modelsConfig);
        } else if (SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.matchBlueprint(artifact.blueprintVersionId)) {
            String savedModelId = (String) artifact.fields.get("daltetra_saved_model");
            AutoGovernanceConfiguration modelLevel = null;
            AutoGovernanceConfiguration projectLevel = null;
            if (savedModelId != null) {
                ArtifactAutoGovernanceConfiguration modelConfiguration = autoGovernanceConfigurationDataService.getDSSArtifactAutoGovernConfigurationOrNull(savedModelId);
                modelLevel = modelConfiguration instanceof ModelAutoGovernanceConfiguration ? ((ModelAutoGovernanceConfiguration) modelConfiguration).modelVersionsConfig : null;
                ProjectAutoGovernanceConfiguration projectConfiguration = getProjectConfigurationOrNull(artifactsDataService.getArtifact(savedModelId).artifact);
                projectLevel = projectConfiguration != null ? projectConfiguration.modelVersionsConfig : null;
            }
            return resolve(modelLevel, resolve(projectLevel, instanceConfiguration.modelVersionsConfig));
        }
        throw new ValidationException("No auto-governance configuration applies to item " + artifact.id + " of blueprint " + artifact.blueprintVersionId.blueprintId);
    }

    /**
     * The configuration stored on the project of a bundle or saved model ("daltetra_project"), or null.
     */
    private ProjectAutoGovernanceConfiguration getProjectConfigurationOrNull(Artifact artifact) throws IOException {
        String projectId = (String) artifact.fields.get("daltetra_project");
        ArtifactAutoGovernanceConfiguration projectConfiguration = projectId != null ? autoGovernanceConfigurationDataService.getDSSArtifactAutoGovernConfigurationOrNull(projectId) : null;
        return projectConfiguration instanceof ProjectAutoGovernanceConfiguration ? (ProjectAutoGovernanceConfiguration) projectConfiguration : null;
    }

    /**
     * A missing or INHERIT configuration takes the parent's.
     */
    private static AutoGovernanceConfiguration resolve(AutoGovernanceConfiguration configuration, AutoGovernanceConfiguration parentConfiguration) {
        return configuration == null || configuration.action == AutoGovernanceAction.INHERIT ? parentConfiguration : configuration;
    }
}
