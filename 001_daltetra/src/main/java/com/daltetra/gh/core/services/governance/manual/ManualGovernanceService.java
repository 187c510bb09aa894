/*
 * Governs one item on a user's request. The method loads the item's artifact and checks the govern
 * license and the user's read permission. It then checks that the license covers this kind of
 * item, and that each blueprint version the settings would use is active and allows the user to
 * create artifacts. It validates the settings against the item's kind, collects the linked DSS
 * project artifacts and converts them to their govern counterparts. Only after all these checks
 * does it change the stored auto-governance configuration and call the inherited
 * internalGovernArtifact, inside a GHWriteTransaction.
 */
package com.daltetra.gh.core.services.governance.manual;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;
import com.daltetra.gh.core.models.dss.GovernProjectArtifactsContainer;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.governance.ManualGovernanceSettings;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.system.SystemProvidedEnrichedBlueprint;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.dss.search_artifacts.DSSIntegrationUtils;
import com.daltetra.gh.core.services.dss.search_artifacts.IDSSIntegrationSearchArtifactsService;
import com.daltetra.gh.core.services.dss.sync.DSSObjectsToArtifactMapperService;
import com.daltetra.gh.core.services.governance.AbstractGovernanceService;
import com.daltetra.gh.core.services.governance.config.IAutoGovernanceConfigurationService;
import com.daltetra.gh.core.services.governance.utils.GovernanceUtils;
import com.daltetra.gh.core.services.roles_and_permissions.ICheckPermissionsService;
import com.daltetra.gh.core.services.roles_and_permissions.IRolesAndPermissionsService;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;
import com.google.common.collect.Lists;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Governs Daltetra projects, saved models, saved model versions and bundles on explicit user
 * request, after license, permission and input checks.
 */
@Service
public class ManualGovernanceService extends AbstractGovernanceService implements IManualGovernanceService  {

    /**
     * Spring injects these collaborators into the fields after the no-argument constructor runs,
     * so a ManualGovernanceService built with new has null fields and fails on first use.
     */
    @Autowired
    private IDSSIntegrationSearchArtifactsService dssIntegrationSearchArtifactsService;
    @Autowired
    private IArtifactsDataService artifactsDataService;
    @Autowired
    private IAutoGovernanceConfigurationService autoGovernanceConfigurationService;
    @Autowired
    private IRolesAndPermissionsService rolesAndPermissionsService;
    @Autowired
    private ICheckPermissionsService checkPermissionsService;
    @Autowired
    private IBlueprintsDataService blueprintsDataService;
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    public ManualGovernanceService() {
    }

    @Override
    @GHWriteTransaction
    public void governArtifactFromUserInput(AuthCtx authCtx, String daltetraItemArtifactId, ManualGovernanceSettings manualGovernanceSettings) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        final EnrichedArtifact daltetraItemToGovernEnrichedArtifact = artifactsDataService.getArtifact(daltetraItemArtifactId);
        // The govern license and the user's read access on the item are checked first, before the
        // item kind or the settings are looked at.
        autoGovernanceConfigurationService.checkUserGovernLicenseAndArtifactReadPermissions(authCtx, daltetraItemToGovernEnrichedArtifact, true);
        // When the blueprint designer is not allowed, the item must pass
        // GovernanceUtils.artifactIsGovernableWithAdvancedLicense or the call stops here with a
        // LicenseLimitException.
        final boolean isAdvancedLicense = licenseEnforcementService.isGovernBlueprintDesignerAllowed();
        if (!isAdvancedLicense && !GovernanceUtils.artifactIsGovernableWithAdvancedLicense(daltetraItemToGovernEnrichedArtifact.artifact)) {
            throw new LimitsStatusComputer.LicenseLimitException("Your license does not allow you to govern this kind of item");
        }
        // This runs before validateGovernArtifactInputsFromUser, so it sees settings parts that
        // have not been checked for completeness yet. It only checks the parts that are present,
        // and a missing part is reported later by the validation.
        checkUserCanAllocateBPV(authCtx,manualGovernanceSettings);
        validateGovernArtifactInputsFromUser(daltetraItemToGovernEnrichedArtifact, manualGovernanceSettings);
        // Find all the dss information linked to that artifact
        DSSProjectArtifactsContainer dssArtifacts = dssIntegrationSearchArtifactsService.findDSSProjectArtifacts(DSSObjectsToArtifactMapperService.getProjectIdentifierFromDaltetraProjectItemArtifact(daltetraItemToGovernEnrichedArtifact.artifact));
        GovernProjectArtifactsContainer governArtifacts = dssProjectToGovernProjectContainer(dssArtifacts);
        // At most one configuration change happens, chosen in order. A project configuration is
        // upserted whenever one is supplied, for any kind of item. A model configuration is used
        // only when the item is a saved model. The delete flag is read only when neither upsert
        // applies. For example, a saved model item with both configurations set gets only the
        // project configuration, and the model one is ignored.
        if (manualGovernanceSettings.projectAutoGovernanceConfiguration != null) {
            autoGovernanceConfigurationService.upsertConfigurationForArtifact(authCtx, manualGovernanceSettings.projectAutoGovernanceConfiguration);
        }
        else if (SystemProvidedConstants.DALTETRA_SAVED_MODEL.matchBlueprint(daltetraItemToGovernEnrichedArtifact.artifact.blueprintVersionId)
                && manualGovernanceSettings.modelAutoGovernanceConfiguration != null) {
            autoGovernanceConfigurationService.upsertConfigurationForArtifact(authCtx, manualGovernanceSettings.modelAutoGovernanceConfiguration);
        }
        else if (manualGovernanceSettings.deleteAutoGovernanceConfiguration) {
            autoGovernanceConfigurationService.deleteConfigurationForArtifact(authCtx, daltetraItemArtifactId);
        }
        // The configuration change above is made before the governing step, so the governing step
        // runs with the updated or removed configuration.
        internalGovernArtifact(dssArtifacts, governArtifacts, daltetraItemToGovernEnrichedArtifact.artifact, manualGovernanceSettings, authCtx);
    }

    /**
     * Each settings part that is present maps to a fixed system blueprint, paired with the version
     * id chosen by the user, and checkBPVCanBeCreated verifies that pair. The checks run one after
     * another, and the first failure throws, so later parts go unchecked. Project settings are
     * checked only for CreateProjectSettings. ExistingProjectSettings reuses a Govern Project
     * artifact, so it is checked by blueprint id in the validation instead.
     */
    private void checkUserCanAllocateBPV(AuthCtx authCtx, ManualGovernanceSettings manualGovernanceSettings) throws IOException, DKUSecurityException {
        if (manualGovernanceSettings.projectSettings instanceof ManualGovernanceSettings.CreateProjectSettings) {
            checkBPVCanBeCreated(authCtx, BlueprintVersionId.build(
                    SystemProvidedConstants.GOVERN_PROJECT.blueprintId,
                    ((ManualGovernanceSettings.CreateProjectSettings) manualGovernanceSettings.projectSettings).versionId));
        }
        if (manualGovernanceSettings.bundleSettings != null) {
            checkBPVCanBeCreated(authCtx, BlueprintVersionId.build(
                    SystemProvidedConstants.GOVERN_BUNDLE.blueprintId,
                    manualGovernanceSettings.bundleSettings.versionId));
        }
        if (manualGovernanceSettings.modelSettings != null) {
            checkBPVCanBeCreated(authCtx, BlueprintVersionId.build(
                    SystemProvidedConstants.GOVERN_MODEL.blueprintId,
                    manualGovernanceSettings.modelSettings.versionId));
        }
        if (manualGovernanceSettings.modelVersionSettings != null) {
            checkBPVCanBeCreated(authCtx, BlueprintVersionId.build(
                    SystemProvidedConstants.GOVERN_MODEL_VERSION.blueprintId,
                    manualGovernanceSettings.modelVersionSettings.versionId));
        }
     }

    /**
     * Throws a ValidationException when the chosen version is not ACTIVE, for example when it is a
     * draft or archived. Otherwise it computes the user's roles at this blueprint version and
     * requires the create permission on the blueprint. The license is not checked again here
     * because governArtifactFromUserInput already did that.
     */
    private void checkBPVCanBeCreated(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException {
        EnrichedBlueprintVersion governingEnrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(blueprintVersionId);
        if (governingEnrichedBlueprintVersion.blueprintVersionTrace.status != BlueprintVersionStatus.ACTIVE) {
            throw new ValidationException("Cannot govern with a non-active blueprint version: " + governingEnrichedBlueprintVersion.blueprintVersion.id.blueprintId + ", " + governingEnrichedBlueprintVersion.blueprintVersion.id.versionId);
        }
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(authCtx, governingEnrichedBlueprintVersion);
        checkPermissionsService.checkArtifactCreatePermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, blueprintVersionId.blueprintId);
    }

    /**
     * The rules are checked in a fixed order, and the first one broken throws a
     * ValidationException. First the item's blueprint must be one of the four system blueprints,
     * then the item must not be governed yet. Next, each item kind needs its own settings part,
     * and each children flag needs the settings of the child kind. Last, any project references
     * are checked. For example, a project item whose projectSettings set governChildrenBundles
     * while bundleSettings is null fails at the bundle rule.
     */
    @SuppressWarnings("ConstantConditions")
    private void validateGovernArtifactInputsFromUser(EnrichedArtifact daltetraItemToGovernEnrichedArtifact, ManualGovernanceSettings manualGovernanceSettings) throws IOException {
        // The lookup returns null for a blueprint that is not system-provided, and that item is
        // rejected by the condition below in the same way as any other system blueprint outside
        // the four.
        final SystemProvidedEnrichedBlueprint dssSystemContainer = SystemProvidedConstants.SYSTEM_BLUEPRINT_BY_ID.get(daltetraItemToGovernEnrichedArtifact.blueprint.id);
        if (dssSystemContainer == null || !Lists.newArrayList(
                        SystemProvidedConstants.DALTETRA_PROJECT,
                        SystemProvidedConstants.DALTETRA_SAVED_MODEL,
                        SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION,
                        SystemProvidedConstants.DALTETRA_BUNDLE).contains(dssSystemContainer)) {
            throw new ValidationException("Item " + daltetraItemToGovernEnrichedArtifact.artifact.id +" can't be governed as it's not a 'daltetra_project', a 'daltetra_saved_model', a 'daltetra_saved_model_version', or a 'daltetra_bundle' system Blueprint");
        }
        // The message reads the item's governed_by field to name the current governing artifact.
        if (DSSIntegrationUtils.isGoverned(daltetraItemToGovernEnrichedArtifact.artifact)) {
            throw new ValidationException("Item " + daltetraItemToGovernEnrichedArtifact.artifact.id +" is already governed by " + daltetraItemToGovernEnrichedArtifact.artifact.fields.get("governed_by"));
        }
        // The kind checks match on the item's blueprint version id, while the first check above
        // matched on its blueprint id.
        if (SystemProvidedConstants.DALTETRA_PROJECT.matchBlueprint(daltetraItemToGovernEnrichedArtifact.blueprintVersion.id) && manualGovernanceSettings.projectSettings == null) {
            throw new ValidationException("Invalid Govern Setting for governing a project: projectSettings required");
        }
        // The child rules apply whatever the item's kind, so a project setting that asks to govern
        // children bundles still needs bundleSettings even when the item itself is a bundle.
        if (manualGovernanceSettings.projectSettings != null && manualGovernanceSettings.projectSettings.governChildrenBundles && manualGovernanceSettings.bundleSettings == null) {
            throw new ValidationException("Invalid Govern Setting for auto-governing bundles: bundleSettings required");
        }
        if (manualGovernanceSettings.projectSettings != null && manualGovernanceSettings.projectSettings.governChildrenSavedModels && manualGovernanceSettings.modelSettings == null) {
            throw new ValidationException("Invalid Govern Setting for auto-governing models: modelSettings required");
        }
        if (manualGovernanceSettings.projectSettings != null && manualGovernanceSettings.projectSettings.governChildrenAugmentedSavedModelVersions && manualGovernanceSettings.modelVersionSettings == null) {
            throw new ValidationException("Invalid Govern Setting for auto-governing augmented model versions: modelVersionSettings required");
        }
        if (SystemProvidedConstants.DALTETRA_BUNDLE.matchBlueprint(daltetraItemToGovernEnrichedArtifact.blueprintVersion.id) && manualGovernanceSettings.bundleSettings == null) {
            throw new ValidationException("Invalid Govern Setting for governing a bundle: bundleSettings required");
        }
        if (SystemProvidedConstants.DALTETRA_SAVED_MODEL.matchBlueprint(daltetraItemToGovernEnrichedArtifact.blueprintVersion.id) && manualGovernanceSettings.modelSettings == null) {
            throw new ValidationException("Invalid Govern Setting for governing a saved model: modelSettings required");
        }
        // Saved model settings can also ask to govern children versions. This needs
        // modelVersionSettings, just as the matching project flag does.
        if (manualGovernanceSettings.modelSettings != null && manualGovernanceSettings.modelSettings.governChildrenSavedModelVersions && manualGovernanceSettings.modelVersionSettings == null) {
            throw new ValidationException("Invalid Govern Setting for auto-governing model versions: modelVersionSettings required");
        }
        if (SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.matchBlueprint(daltetraItemToGovernEnrichedArtifact.blueprintVersion.id) && manualGovernanceSettings.modelVersionSettings == null) {
            throw new ValidationException("Invalid Govern Setting for governing a saved model version: modelVersionSettings required");
        }
        // The business initiative link is optional. A blank id skips the lookup, while a non-blank
        // id must resolve to an artifact of the business initiative blueprint.
        if (manualGovernanceSettings.projectSettings instanceof ManualGovernanceSettings.CreateProjectSettings) {
            final String artifactId = ((ManualGovernanceSettings.CreateProjectSettings)manualGovernanceSettings.projectSettings).businessInitiativeArtifactId;
            if (StringUtils.isNotBlank(artifactId)) {
                final EnrichedArtifact businessInitiativeEnrichedArtifact = artifactsDataService.getArtifact(artifactId);
                if (!StringUtils.equals(businessInitiativeEnrichedArtifact.blueprint.id, SystemProvidedConstants.BUSINESS_INITIATIVE.blueprintId)) {
                    throw new ValidationException("The artifactId `" + artifactId + "` given for the Daltetra Govern Initiative doesn't reference a Daltetra Govern Initiative but a " + businessInitiativeEnrichedArtifact.blueprint.id);
                }
            }
        }
        // Unlike the initiative id, the existing project id has no blank check and is always
        // looked up, and the artifact it names must be a Govern Project.
        if (manualGovernanceSettings.projectSettings instanceof ManualGovernanceSettings.ExistingProjectSettings) {
            final String artifactId = ((ManualGovernanceSettings.ExistingProjectSettings) manualGovernanceSettings.projectSettings).artifactId;
            final EnrichedArtifact governProjectArtifact = artifactsDataService.getArtifact(artifactId);
            if (!StringUtils.equals(governProjectArtifact.blueprint.id, SystemProvidedConstants.GOVERN_PROJECT.blueprintId)) {
                throw new ValidationException("The artifactId `" + artifactId + "` given for the Daltetra Govern Project doesn't reference a Daltetra Govern Project but a " + governProjectArtifact.blueprint.id);
            }
        }
    }
}
