/*
 * Decides whether a caller may govern an artifact and change its automatic governance
 * configuration, and throws a security, validation or license exception when a check fails.
 * validateArtifactAutoConfigPermission is the entry point. It checks the license, then artifact
 * read permission, then license limits on the artifact, then create permission on the chosen
 * blueprint version. Last, it visits the input settings and passes any pushed auto-governance
 * configuration to checkUserCanModifyGovernanceConfiguration. That method compares the pushed
 * configuration with the stored one and checks permissions only for the sub-configurations that
 * changed. For entries set to DO_NOTHING it falls back on hasAtLeastOneBPVWithCreatePermission.
 */
package com.daltetra.gh.core.services.governance;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.ProjectAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.ModelAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.AutoGovernanceAction;
import com.daltetra.gh.core.models.governance.AutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.IInputGovernanceSettingsVisitor;
import com.daltetra.gh.core.models.governance.InputGovernanceSettings;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.governance.config.IAutoGovernanceConfigurationDataService;
import com.daltetra.gh.core.services.governance.utils.GovernanceUtils;
import com.daltetra.gh.core.services.roles_and_permissions.ICheckPermissionsService;
import com.daltetra.gh.core.services.roles_and_permissions.IRolesAndPermissionsService;
import com.daltetra.gh.core.services.roles_and_permissions.context.UserRolesCacheContext;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.validation.IAutomaticConfigurationValidationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class GovernancePermissionService implements IGovernancePermissionService {
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;
    @Autowired
    private IBlueprintsDataService blueprintsDataService;
    @Autowired
    private IRolesAndPermissionsService rolesAndPermissionsService;
    @Autowired
    private ICheckPermissionsService checkPermissionsService;
    @Autowired
    private IAutomaticConfigurationValidationService automaticConfigurationValidationService;
    /**
     * Supplies the stored configuration that each pushed configuration is compared against.
     */
    @Autowired
    private IAutoGovernanceConfigurationDataService autoGovernanceConfigurationDataService;

    @Override
    @GHReadonlyTransaction
    public boolean hasAtLeastOneBPVWithCreatePermission(AuthCtx authCtx, String blueprintId) throws IOException {
        List<EnrichedBlueprintVersion> enrichedBlueprintVersionList = blueprintsDataService.listBlueprintVersionsByBlueprint(blueprintId);
        for (EnrichedBlueprintVersion governingEnrichedBlueprintVersion : enrichedBlueprintVersionList) {
            AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(authCtx, governingEnrichedBlueprintVersion);

            if (checkPermissionsService.hasArtifactCreatePermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem)) {
                return true;
            }
        }
        return false;
    }

    @Override
    @GHReadonlyTransaction
    public void checkUserCanModifyGovernanceConfiguration(AuthCtx authCtx, ArtifactAutoGovernanceConfiguration pushedConfiguration) throws IOException, DKUSecurityException {
        // Null when nothing is stored yet. In that case every sub-configuration of the pushed one
        // counts as changed.
        ArtifactAutoGovernanceConfiguration currentlyStoredConfiguration = autoGovernanceConfigurationDataService.getDSSArtifactAutoGovernConfigurationOrNull(pushedConfiguration.artifactId);
        Map<String, AutoGovernanceConfiguration> blueprintIdAndCorrespondingAutoGovernConfigurationDiff = new HashMap<>();

        if (pushedConfiguration instanceof ProjectAutoGovernanceConfiguration) {
            // A stored configuration of the other type is rejected before any comparison, so the
            // casts that follow cannot fail.
            if (currentlyStoredConfiguration != null && !(currentlyStoredConfiguration instanceof ProjectAutoGovernanceConfiguration)) {
                throw new ValidationException("Pushed configuration is of type DSSProjectAutoGovernConfiguration while current configuration is of type DSSModelAutoGovernConfiguration");
            }

            ProjectAutoGovernanceConfiguration pushedDssProjectConfiguration = (ProjectAutoGovernanceConfiguration) pushedConfiguration;
            // Casting null yields null, which the null checks in the conditions below rely on.
            ProjectAutoGovernanceConfiguration currentlyStoredProjectConfiguration = (ProjectAutoGovernanceConfiguration) currentlyStoredConfiguration;

            // Changes are detected with equals on each sub-configuration; an absent stored
            // configuration always adds the entry.
            if (currentlyStoredProjectConfiguration == null || !pushedDssProjectConfiguration.modelVersionsConfig.equals(currentlyStoredProjectConfiguration.modelVersionsConfig)) {
                blueprintIdAndCorrespondingAutoGovernConfigurationDiff.put(SystemProvidedConstants.GOVERN_MODEL_VERSION.blueprintId, pushedDssProjectConfiguration.modelVersionsConfig);
            }

            if (currentlyStoredProjectConfiguration == null || !pushedDssProjectConfiguration.modelsConfig.equals(currentlyStoredProjectConfiguration.modelsConfig)) {
                blueprintIdAndCorrespondingAutoGovernConfigurationDiff.put(SystemProvidedConstants.GOVERN_MODEL.blueprintId, pushedDssProjectConfiguration.modelsConfig);
            }

            if (currentlyStoredProjectConfiguration == null || !pushedDssProjectConfiguration.bundlesConfig.equals(currentlyStoredProjectConfiguration.bundlesConfig)) {
                blueprintIdAndCorrespondingAutoGovernConfigurationDiff.put(SystemProvidedConstants.GOVERN_BUNDLE.blueprintId, pushedDssProjectConfiguration.bundlesConfig);
            }
        } else if (pushedConfiguration instanceof ModelAutoGovernanceConfiguration) {
            // A model configuration carries only modelVersionsConfig, so this branch adds at most
            // one entry.
            if (currentlyStoredConfiguration != null && !(currentlyStoredConfiguration instanceof ModelAutoGovernanceConfiguration)) {
                throw new ValidationException("Pushed configuration is of type DSSModelAutoGovernConfiguration while current configuration is of type DSSProjectAutoGovernConfiguration");
            }

            if (currentlyStoredConfiguration == null || !((ModelAutoGovernanceConfiguration) pushedConfiguration).modelVersionsConfig.equals(((ModelAutoGovernanceConfiguration) currentlyStoredConfiguration).modelVersionsConfig)) {
                blueprintIdAndCorrespondingAutoGovernConfigurationDiff.put(SystemProvidedConstants.GOVERN_MODEL_VERSION.blueprintId, ((ModelAutoGovernanceConfiguration) pushedConfiguration).modelVersionsConfig);
            }
        }

        // Role computations for all entries run under a newly attached UserRolesCacheContext,
        // which is released when the try block exits.
        try (var ignored = UserRolesCacheContext.attachNewContext()) {
            for (Map.Entry<String, AutoGovernanceConfiguration> bpIdAndAGC : blueprintIdAndCorrespondingAutoGovernConfigurationDiff.entrySet()) {
                String blueprintId = bpIdAndAGC.getKey();
                AutoGovernanceConfiguration autoGovernanceConfiguration = bpIdAndAGC.getValue();

                // GOVERN is checked against the exact blueprint version the configuration names.
                // Existence is validated before the version is loaded, and create permission is
                // checked on that version. Actions other than GOVERN and DO_NOTHING pass with no
                // check.
                if (autoGovernanceConfiguration.action == AutoGovernanceAction.GOVERN) {
                    automaticConfigurationValidationService.validateAutoGovernanceConfigurationBlueprintExists(autoGovernanceConfiguration);

                    EnrichedBlueprintVersion enrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(autoGovernanceConfiguration.blueprintVersionId);
                    AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(authCtx, enrichedBlueprintVersion);
                    checkPermissionsService.checkArtifactCreatePermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, autoGovernanceConfiguration.blueprintVersionId.blueprintId);
                } else if (autoGovernanceConfiguration.action == AutoGovernanceAction.DO_NOTHING) {
                    // Note that we cannot simply reuse the 'checkPermissionsService.checkArtifactCreatePermission' method
                    // because we want to check permissions on the blueprint & not only specific blueprint versions.
                    if (!hasAtLeastOneBPVWithCreatePermission(authCtx, blueprintId)) {
                        throw new UnauthorizedException("Permission denied: unable to disable AutoGovernance config for artifact: " + pushedConfiguration.artifactId + " at level: " + blueprintId, "autogovern-config-upsert-denied");
                    }
                }
            }
        }
    }

    @Override
    @GHReadonlyTransaction
    public void validateArtifactAutoConfigPermission(AuthCtx authCtx, InputGovernanceSettings inputGovernanceSettings, EnrichedArtifact daltetraItemToGovern) throws DKUSecurityException, IOException, LimitsStatusComputer.LicenseLimitException {
        // Read before the write check, but used only for the license-limit test below.
        boolean isAdvancedLicense = licenseEnforcementService.isGovernBlueprintDesignerAllowed();

        licenseEnforcementService.checkWriteGovernAllowed(authCtx);

        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authCtx, daltetraItemToGovern);
        // Read permission on the artifact is enough at this stage; create permission is required
        // only on the governing blueprint version.
        checkPermissionsService.checkArtifactReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, daltetraItemToGovern.artifact.id);

        // Without the advanced license, only artifacts accepted by
        // artifactIsGovernableWithAdvancedLicense may be governed. The message cites the
        // artifact's current blueprint version.
        if (!isAdvancedLicense) {
            if (!GovernanceUtils.artifactIsGovernableWithAdvancedLicense(daltetraItemToGovern.artifact)) {
                throw new LimitsStatusComputer.LicenseLimitException("Your license does not allow you to govern item `" + daltetraItemToGovern.artifact.id + "` with blueprint: " + daltetraItemToGovern.blueprintVersion.id);
            }
        }

        BlueprintVersionId bpvToCreate = GovernanceUtils.extractGoverningBlueprintVersion(inputGovernanceSettings);
        // Null when the settings name no governing version; then no create permission check is
        // made.
        if (bpvToCreate != null) {
            EnrichedBlueprintVersion governingEnrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(bpvToCreate);
            AssignedRolesAndPermissionsCtx bpvAssignedRolesAndPermissionsCtx = rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(authCtx, governingEnrichedBlueprintVersion);
            checkPermissionsService.checkArtifactCreatePermission_NoLicenseCheck(bpvAssignedRolesAndPermissionsCtx.effectivePermissionsItem, bpvToCreate.blueprintId);
        }

        // The visit methods declare no checked exceptions, so IOException and DKUSecurityException
        // from the configuration check are wrapped in ValidationException. A denied permission
        // therefore reaches the caller as a validation error.
        inputGovernanceSettings.accept(new IInputGovernanceSettingsVisitor() {
            @Override
            public void visit(InputGovernanceSettings.ProjectSettings governanceSettings) {
                try {
                    if (governanceSettings.projectAutoGovernanceConfiguration != null) {
                        checkUserCanModifyGovernanceConfiguration(authCtx, governanceSettings.projectAutoGovernanceConfiguration);
                    }
                } catch (IOException | DKUSecurityException e) {
                    throw new ValidationException("failed validating autoconfiguration permission for artifact: " + daltetraItemToGovern.artifact.id, e);
                }
            }

            @Override
            public void visit(InputGovernanceSettings.ExistingProjectSettings governanceSettings) {
                try {
                    if (governanceSettings.projectAutoGovernanceConfiguration != null) {
                        checkUserCanModifyGovernanceConfiguration(authCtx, governanceSettings.projectAutoGovernanceConfiguration);
                    }
                } catch (IOException | DKUSecurityException e) {
                    throw new ValidationException("failed validating autoconfiguration permission for artifact: " + daltetraItemToGovern.artifact.id, e);
                }
            }

            @Override
            public void visit(InputGovernanceSettings.ModelSettings governanceSettings) {
                try {
                    if (governanceSettings.modelAutoGovernanceConfiguration != null) {
                        checkUserCanModifyGovernanceConfiguration(authCtx, governanceSettings.modelAutoGovernanceConfiguration);
                    }
                } catch (IOException | DKUSecurityException e) {
                    throw new ValidationException("failed validating autoconfiguration permission for artifact: " + daltetraItemToGovern.artifact.id, e);
                }
            }
        });
    }
}
