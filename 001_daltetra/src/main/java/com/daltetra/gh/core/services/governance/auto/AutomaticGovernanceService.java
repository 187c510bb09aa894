package com.daltetra.gh.core.services.governance.auto;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.dss.DSSArtifactContainer;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;
import com.daltetra.gh.core.models.dss.GovernProjectArtifactsContainer;
import com.daltetra.gh.core.models.governance.AutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.AutoGovernanceStatus;
import com.daltetra.gh.core.models.governance.ManualGovernanceSettings;
import com.daltetra.gh.core.services.dss.search_artifacts.DSSIntegrationUtils;
import com.daltetra.gh.core.services.dss.search_artifacts.IDSSIntegrationSearchArtifactsService;
import com.daltetra.gh.core.services.dss.sync.DSSObjectsToArtifactMapperService;
import com.daltetra.gh.core.services.governance.AbstractGovernanceService;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AutomaticGovernanceService extends AbstractGovernanceService implements IAutomaticGovernanceService {
    @Autowired
    private IDSSIntegrationSearchArtifactsService dssIntegrationSearchArtifactsService;

    /**
     * Handles the Automatic Governance after a synchronization. If an artifact has automatic governance settings, then it'll be governed.
     *
     * @param unfilteredSyncedDSSProjectArtifacts Unfiltered Project elements containing them (totality of Bundles, Models and Model Versions)
     * @throws IOException IOException
     */
    @Override
    @GHWriteTransaction
    public void handleAfterSyncAutoGovernance(DSSProjectArtifactsContainer unfilteredSyncedDSSProjectArtifacts) throws IOException {
        // Only artifacts created by this sync are candidates for automatic governance; artifacts
        // that were only updated are never governed here.
        final DSSProjectArtifactsContainer createdDSSProjectArtifacts = unfilteredSyncedDSSProjectArtifacts.getOnlyCreatedArtifacts();
        // When the sync created no bundle, saved model or model version, nothing is looked up and
        // nothing is governed.
        if (createdDSSProjectArtifacts.getDSSSavedModels().isEmpty() && createdDSSProjectArtifacts.getDSSSavedModelVersions().isEmpty() && createdDSSProjectArtifacts.getDSSBundles().isEmpty()) {
            return;
        }

        // The project's artifacts are reloaded together with their auto-govern settings, because
        // the configuration is read from these containers and not from the synced ones.
        final DSSProjectArtifactsContainer daltetraArtifacts = dssIntegrationSearchArtifactsService.findDSSProjectArtifactsWithAutoGovernSettings(DSSObjectsToArtifactMapperService.getProjectIdentifierFromDaltetraProjectItemArtifact(unfilteredSyncedDSSProjectArtifacts.getDSSProject().artifact));
        final GovernProjectArtifactsContainer governArtifacts = dssProjectToGovernProjectContainer(daltetraArtifacts);

        // Bundles and saved models take the project as their parent, so they are governed only if
        // the project is governed.
        internalHandleAfterSyncAutoGovernance(daltetraArtifacts, governArtifacts, createdDSSProjectArtifacts.getDSSBundles(), daltetraArtifacts.getDSSBundles(), bundleContainer -> daltetraArtifacts.getDSSProject().artifact, "bundle_id");
        internalHandleAfterSyncAutoGovernance(daltetraArtifacts, governArtifacts, createdDSSProjectArtifacts.getDSSSavedModels(), daltetraArtifacts.getDSSSavedModels(), modelContainer -> daltetraArtifacts.getDSSProject().artifact, "saved_model_id");
        // A model version's parent is its saved model, found through the "daltetra_saved_model"
        // field. If that model is missing, a ValidationException aborts the whole handling,
        // including the bundles and models already processed in this call.
        internalHandleAfterSyncAutoGovernance(daltetraArtifacts, governArtifacts, createdDSSProjectArtifacts.getDSSSavedModelVersions(), daltetraArtifacts.getDSSSavedModelVersions(), modelVersionContainer ->
            findArtifactInList((String) modelVersionContainer.artifact.fields.get("daltetra_saved_model"), daltetraArtifacts.getDSSSavedModels().values().stream().map(DSSArtifactContainer::getArtifact).collect(Collectors.toList()))
                    .orElseThrow(() -> new ValidationException("Can't find the parent model for model version " + modelVersionContainer.artifact.id)),
        "full_model_version_id");
    }

    /**
     * Governs each synced artifact that is not archived, not yet governed and whose parent is
     * governed, provided its auto-govern configuration is ENABLED and names a blueprint version.
     * daltetraKeyId must be one of "bundle_id", "saved_model_id" or "full_model_version_id". Any
     * other value builds settings with no per-kind part.
     */
    private void internalHandleAfterSyncAutoGovernance(DSSProjectArtifactsContainer fullDssArtifacts, GovernProjectArtifactsContainer governArtifacts, Map<String, ? extends DSSArtifactContainer> syncedArtifactsFilteredByBP, Map<String, ? extends DSSArtifactContainer> fullDssArtifactsFilteredByBP, Function<DSSArtifactContainer, Artifact> dssArtifactParentGetter, String daltetraKeyId) throws IOException {
        // Nothing is auto-governed while the project itself is not governed.
        if (!DSSIntegrationUtils.isGoverned(fullDssArtifacts.getDSSProject().artifact)) return;
        if (syncedArtifactsFilteredByBP == null || syncedArtifactsFilteredByBP.values().isEmpty()) return;

        final List<DSSArtifactContainer> dssArtifactLiableToBeGoverned = syncedArtifactsFilteredByBP.values().stream()
                .filter(dssArtifact -> !dssArtifact.artifact.status.archived && !DSSIntegrationUtils.isGoverned(dssArtifact.artifact) && DSSIntegrationUtils.isGoverned(dssArtifactParentGetter.apply(dssArtifact)))
                .collect(Collectors.toList());

        for (DSSArtifactContainer dssArtifact : dssArtifactLiableToBeGoverned) {
            // The configuration is matched through the artifact's Daltetra key field in the full
            // container. A missing key or an unmatched entry falls back to a disabled
            // configuration, so the artifact is skipped.
            final AutoGovernanceConfiguration autoGovernanceConfiguration = Optional.ofNullable((String) dssArtifact.artifact.fields.get(daltetraKeyId)).map(fullDssArtifactsFilteredByBP::get).map(dssArtifactContainer -> dssArtifactContainer.autoGovernanceConfiguration).orElse(AutoGovernanceConfiguration.buildDisabled());
            ManualGovernanceSettings manualGovernanceSettings = null;
            if (autoGovernanceConfiguration.status == AutoGovernanceStatus.ENABLED && autoGovernanceConfiguration.blueprintVersionId != null) {
                ManualGovernanceSettings.BundleSettings bundleSettings = null;
                ManualGovernanceSettings.ModelSettings modelSettings = null;
                ManualGovernanceSettings.ModelVersionSettings modelVersionSettings = null;
                if (daltetraKeyId.equals("bundle_id")) {
                    bundleSettings = ManualGovernanceSettings.BundleSettings.build(autoGovernanceConfiguration.blueprintVersionId.versionId);
                } else if (daltetraKeyId.equals("saved_model_id")) {
                    // Saved models are built with the second flag set to false.
                    modelSettings = ManualGovernanceSettings.ModelSettings.build(autoGovernanceConfiguration.blueprintVersionId.versionId, false);
                } else if (daltetraKeyId.equals("full_model_version_id")) {
                    modelVersionSettings = ManualGovernanceSettings.ModelVersionSettings.build(autoGovernanceConfiguration.blueprintVersionId.versionId);
                }
                // Only the settings for the current artifact kind are non-null.
                manualGovernanceSettings = ManualGovernanceSettings.build(null, bundleSettings, modelSettings, modelVersionSettings);
            }
            if (manualGovernanceSettings != null) {
                internalGovernArtifact(fullDssArtifacts, governArtifacts, dssArtifact.artifact, manualGovernanceSettings, null);
            }
        }
    }
}
