/*
 * Resolves and stores auto-govern configurations for DSS artifacts, in layers. The layers are the
 * artifact itself, then the parent project for saved models, then the instance default held as a
 * configuration item. Per-artifact configurations live in the settings DAO, and the instance
 * default is read and written through the configuration data service. The effective lookup serves
 * both the Govern project listing and the container fill. The fill copies the project-level
 * children configurations onto bundles and saved models, and each model's configuration onto its
 * versions. Writes check that the configuration kind matches the stored artifact's blueprint
 * before creating or saving.
 */
package com.daltetra.gh.core.services.governance.config;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.configuration.DefaultAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.dss.DSSArtifactContainer;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfigurationWithSource;
import com.daltetra.gh.core.models.governance.AutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.AutoGovernanceConfigurationSource;
import com.daltetra.gh.core.models.governance.InstanceAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.ModelAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.ProjectAutoGovernanceConfiguration;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.configuration.IGovernConfigurationDataService;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.auto_govern.IArtifactGovernanceSettingsDAO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AutoGovernanceConfigurationDataService implements IAutoGovernanceConfigurationDataService {
    /**
     * Used only to report model versions that have no parent saved model field while a container
     * is filled.
     */
    private static final DKULogger logger = DKULogger.getLogger("gh.data-services.auto-governance-configuration");

    @Autowired
    IArtifactGovernanceSettingsDAO autoGovernConfigurationDAO;
    @Autowired
    IArtifactsDataService artifactsDataService;
    @Autowired
    IGovernConfigurationDataService governConfigurationDataService;

    /**
     * Returns only the artifact's own stored configuration, or null when none was set; project or
     * instance values are never merged in.
     */
    @Nullable
    @Override
    @GHMandatoryTransaction
    public ArtifactAutoGovernanceConfiguration getDSSArtifactAutoGovernConfigurationOrNull(String artifactId) throws IOException {
        return autoGovernConfigurationDAO.getOrNull(artifactId);
    }

    /**
     * Resolves in order: own configuration (SELF), then the parent project's own configuration for
     * a saved model (PROJECT), then the instance item (INSTANCE). For example, a saved model with
     * no own entry whose project has one gets the project's configuration tagged PROJECT.
     */
    @Override
    @GHMandatoryTransaction
    public ArtifactAutoGovernanceConfigurationWithSource getEffectiveArtifactAutoGovernConfiguration(String artifactId) throws IOException {
        ArtifactAutoGovernanceConfiguration startingLevelConfiguration = autoGovernConfigurationDAO.getOrNull(artifactId);
        // On an own hit the artifact is not loaded at all.
        if (startingLevelConfiguration != null) return ArtifactAutoGovernanceConfigurationWithSource.build(startingLevelConfiguration, AutoGovernanceConfigurationSource.SELF);

        EnrichedArtifact currentDaltetraArtifact = artifactsDataService.getArtifact(artifactId);

        // Only saved models inherit from a project, and only when their "daltetra_project" field is
        // present. Other artifacts go straight to the instance level.
        if (Objects.equals(currentDaltetraArtifact.blueprint.id, SystemProvidedConstants.DALTETRA_SAVED_MODEL.blueprintId) && currentDaltetraArtifact.artifact.fields.containsKey("daltetra_project")) {
            String parentProjectId = (String) currentDaltetraArtifact.artifact.fields.get("daltetra_project");
            // Only the project's directly stored entry counts; a project without one falls through
            // to the instance level.
            ArtifactAutoGovernanceConfiguration projectAutoGovernConfiguration = autoGovernConfigurationDAO.getOrNull(parentProjectId);
            if (projectAutoGovernConfiguration != null) {
                return ArtifactAutoGovernanceConfigurationWithSource.build(projectAutoGovernConfiguration, AutoGovernanceConfigurationSource.PROJECT);
            }
        }

        // Read under the literal key "default-autogovern" and cast to the default configuration
        // type.
        DefaultAutoGovernanceConfiguration autoGovernInstanceLevelConfiguration = (DefaultAutoGovernanceConfiguration) governConfigurationDataService.getConfigurationItemOrNull("default-autogovern");
        if (autoGovernInstanceLevelConfiguration != null) {
            return ArtifactAutoGovernanceConfigurationWithSource.build(autoGovernInstanceLevelConfiguration.instanceAutoGovernanceConfiguration, AutoGovernanceConfigurationSource.INSTANCE);
        }

        // With nothing stored anywhere, all three children are disabled under a project
        // configuration with a null artifact id, still tagged INSTANCE.
        return ArtifactAutoGovernanceConfigurationWithSource.build(ProjectAutoGovernanceConfiguration.build(null, AutoGovernanceConfiguration.buildDisabled(), AutoGovernanceConfiguration.buildDisabled(), AutoGovernanceConfiguration.buildDisabled()), AutoGovernanceConfigurationSource.INSTANCE);
    }

    /**
     * Produces one entry per linked id in field order; a repeated id yields a repeated entry, and
     * each id goes through the full layered lookup.
     */
    @Override
    @GHMandatoryTransaction
    public List<ArtifactAutoGovernanceConfigurationWithSource> getEffectiveConfigurationsForGovernProject(EnrichedArtifact governArtifact) throws IOException {
        // Ids of the DSS items linked to the Govern project, read from "daltetra_item". An absent
        // field yields an empty list.
        List<String> dssArtifactIds = (List<String>) governArtifact.artifact.fields.getOrDefault("daltetra_item", Collections.emptyList());
        List<ArtifactAutoGovernanceConfigurationWithSource> daltetraObjectsConfigurationList = new ArrayList<>();
        for (String id : dssArtifactIds) {
            daltetraObjectsConfigurationList.add(getEffectiveArtifactAutoGovernConfiguration(id));
        }
        return daltetraObjectsConfigurationList;
    }

    /**
     * Fills the DSS artifacts of the container with their auto-govern configurations. If any specific configuration exists, use it, else inherit from Project configuration.
     *
     * @param dssProjectArtifactsContainer Container that holds the DSS artifacts
     * @return Container that holds DSS artifacts with the Autogovern configurations all filled up. Same as input
     * @throws IOException An IO Exception is thrown if calling the configuration service throws an Exception
     */
    @Nonnull
    @Override
    @GHMandatoryTransaction
    public DSSProjectArtifactsContainer fillArtifactContainerWithEffectiveAutoGovernConfigurations(DSSProjectArtifactsContainer dssProjectArtifactsContainer) throws IOException {
        // A project is not a saved model, so this is its own configuration, else the instance one,
        // else the all-disabled fallback.
        ArtifactAutoGovernanceConfiguration effectiveProjectConfiguration = getEffectiveArtifactAutoGovernConfiguration(dssProjectArtifactsContainer.getDSSProject().artifact.id).artifactAutoGovernanceConfiguration;
        // The instance level holds the same three children configurations as a project.
        ProjectAutoGovernanceConfiguration autoGovernProjectLevelConfiguration = effectiveProjectConfiguration instanceof InstanceAutoGovernanceConfiguration instance
                ? ProjectAutoGovernanceConfiguration.build(null, instance.bundlesConfig, instance.modelsConfig, instance.modelVersionsConfig)
                : (ProjectAutoGovernanceConfiguration) effectiveProjectConfiguration;

        // Each saved model maps to its own stored configuration, or to the project level when it
        // has none; the map is keyed by artifact id.
        List<String> artifactIds = dssProjectArtifactsContainer.getDSSSavedModels().values().stream().map(v -> v.artifact.id).collect(Collectors.toList());
        Map<String, ArtifactAutoGovernanceConfiguration> autoGovernModelsLevelConfiguration = new HashMap<>();
        for (String id : artifactIds) {
            ArtifactAutoGovernanceConfiguration autoGovernConfiguration = getDSSArtifactAutoGovernConfigurationOrNull(id);
            autoGovernModelsLevelConfiguration.put(id, Optional.ofNullable(autoGovernConfiguration).orElse(autoGovernProjectLevelConfiguration));
        }

        // With a null project level, bundles and saved models keep whatever configuration they
        // already carried.
        if (autoGovernProjectLevelConfiguration != null) {
            if (autoGovernProjectLevelConfiguration.bundlesConfig != null) {
                // Every bundle gets the same project-level bundles configuration.
                for (Map.Entry<String, ? extends DSSArtifactContainer> bundleEntry : dssProjectArtifactsContainer.getDSSBundles().entrySet()) {
                    DSSArtifactContainer bundle = bundleEntry.getValue();
                    bundle.autoGovernanceConfiguration = autoGovernProjectLevelConfiguration.bundlesConfig;
                }
            }
            if (autoGovernProjectLevelConfiguration.modelsConfig != null) {
                // Saved models get the project-level models configuration even when they have
                // their own stored entry; that entry only influences their versions below.
                for (Map.Entry<String, ? extends DSSArtifactContainer> savedModelEntry : dssProjectArtifactsContainer.getDSSSavedModels().entrySet()) {
                    DSSArtifactContainer model = savedModelEntry.getValue();
                    model.autoGovernanceConfiguration = autoGovernProjectLevelConfiguration.modelsConfig;
                }
            }
        }

        for (Map.Entry<String, ? extends DSSArtifactContainer> savedModelVersionEntry : dssProjectArtifactsContainer.getDSSSavedModelVersions().entrySet()) {
            DSSArtifactContainer modelVersion = savedModelVersionEntry.getValue();
            // The parent is looked up by this field's value, so it must equal the saved model's
            // artifact id for the model's configuration to apply.
            String parentModelIdentifier = (String) modelVersion.artifact.fields.get("daltetra_saved_model");

            // A version without a parent field is logged and skipped, keeping its previous
            // configuration.
            if (parentModelIdentifier == null) {
                logger.error("Can't find the parent model for model version " + modelVersion.artifact.id);
                continue;
            }

            // Null when the parent is not among this container's saved models, which then leaves
            // the version unchanged.
            ArtifactAutoGovernanceConfiguration extractedConfiguration = autoGovernModelsLevelConfiguration.get(parentModelIdentifier);

            AutoGovernanceConfiguration autoGovernForModelVersions = getAutoGovernConfiguration(extractedConfiguration);
            // Only a found configuration overwrites the version's existing one.
            if (autoGovernForModelVersions != null) {
                modelVersion.autoGovernanceConfiguration = autoGovernForModelVersions;
            }

        }
        // The input container is mutated in place and returned.
        return dssProjectArtifactsContainer;
    }

    /**
     * Takes the model-versions part of a project or model configuration. Any other kind, such as
     * an instance configuration, or a null input yields null.
     */
    @Nullable
    private static AutoGovernanceConfiguration getAutoGovernConfiguration(ArtifactAutoGovernanceConfiguration extractedConfiguration) {
        AutoGovernanceConfiguration autoGovernForModelVersions = null;
        if (extractedConfiguration instanceof ProjectAutoGovernanceConfiguration) {
            autoGovernForModelVersions = ((ProjectAutoGovernanceConfiguration) extractedConfiguration).modelVersionsConfig;
        } else if (extractedConfiguration instanceof ModelAutoGovernanceConfiguration) {
            autoGovernForModelVersions = ((ModelAutoGovernanceConfiguration) extractedConfiguration).modelVersionsConfig;
        }
        return autoGovernForModelVersions;
    }

    /**
     * Only project and model configurations get an expected blueprint id, and it must equal the
     * stored artifact's blueprint id. For example, a model configuration sent for a project
     * artifact is rejected with a ValidationException before anything is written. The creation
     * flag chooses DAO create over save.
     */
    @GHMandatoryTransaction
    private void storeDSSArtifactAutoGovernConfiguration(ArtifactAutoGovernanceConfiguration artifactAutoGovernanceConfiguration, boolean creation) throws IOException {
        EnrichedArtifact artifact = artifactsDataService.getArtifact(artifactAutoGovernanceConfiguration.artifactId);
        String sentConfigurationBlueprintId = "";

        if (artifactAutoGovernanceConfiguration instanceof ProjectAutoGovernanceConfiguration) {
            sentConfigurationBlueprintId = SystemProvidedConstants.DALTETRA_PROJECT.blueprintId;
        }
        if (artifactAutoGovernanceConfiguration instanceof ModelAutoGovernanceConfiguration) {
            sentConfigurationBlueprintId = SystemProvidedConstants.DALTETRA_SAVED_MODEL.blueprintId;
        }

        if (!Objects.equals(sentConfigurationBlueprintId, artifact.blueprint.id)) {
            throw new ValidationException("Sent configuration does not correspond to the artifact blueprint in base, which is " + artifact.blueprint.id);
        }
        if (creation) {
            autoGovernConfigurationDAO.create(artifactAutoGovernanceConfiguration);
        } else {
            autoGovernConfigurationDAO.save(artifactAutoGovernanceConfiguration);
        }
    }

    @Override
    @GHMandatoryTransaction
    public ArtifactAutoGovernanceConfigurationWithSource upsertDSSArtifactAutoGovernConfiguration(ArtifactAutoGovernanceConfiguration artifactAutoGovernanceConfiguration) throws IOException {
        // Whether an entry already exists decides between create and save. The result is read back
        // through the layered lookup.
        storeDSSArtifactAutoGovernConfiguration(artifactAutoGovernanceConfiguration, !autoGovernConfigurationDAO.exists(artifactAutoGovernanceConfiguration.artifactId));
        return getEffectiveArtifactAutoGovernConfiguration(artifactAutoGovernanceConfiguration.artifactId);
    }

    @Override
    @GHMandatoryTransaction
    public void deleteDSSArtifactAutoGovernConfiguration(String artifactId) throws IOException {
        // Deleting an absent entry fails rather than doing nothing. Afterwards the artifact falls
        // back to project or instance values.
        if (!autoGovernConfigurationDAO.exists(artifactId)) {
            throw new ValidationException("Autogovern Configuration for artifact ID: " + artifactId + " doesn't exist");
        }
        autoGovernConfigurationDAO.delete(artifactId);
    }

    @Nonnull
    @Override
    @GHMandatoryTransaction
    public Stream<ArtifactAutoGovernanceConfiguration> getConfigurationsUsingBPVStream(BlueprintVersionId blueprintVersionId) throws IOException {
        // Returns the DAO's stream of stored configurations that reference the given blueprint
        // version.
        return autoGovernConfigurationDAO.listFromUsedBPV(blueprintVersionId);
    }

    /**
     * Takes a project-shaped configuration and ignores its artifact id. Only the bundle, model and
     * model version parts replace the instance default, and the result is returned in project
     * shape with a null artifact id.
     */
    @Override
    @GHMandatoryTransaction
    public ProjectAutoGovernanceConfiguration upsertInstanceAutoGovernConfiguration(ProjectAutoGovernanceConfiguration projectAutoGovernanceConfiguration) throws IOException {
        // The instance default is stored as the "default-autogovern" configuration item that the
        // effective lookup falls back to.
        // The projects configuration and the script already stored are kept.
        InstanceAutoGovernanceConfiguration current = getInstanceAutoGovernConfiguration();
        // Read separately only to carry its script over; null when no item is stored yet.
        DefaultAutoGovernanceConfiguration stored = (DefaultAutoGovernanceConfiguration) governConfigurationDataService.getConfigurationItemOrNull(DefaultAutoGovernanceConfiguration.TYPE);
        DefaultAutoGovernanceConfiguration autoGovernInstanceLevelConfiguration = DefaultAutoGovernanceConfiguration.build(
                InstanceAutoGovernanceConfiguration.build(current.projectsConfig, projectAutoGovernanceConfiguration.bundlesConfig, projectAutoGovernanceConfiguration.modelsConfig, projectAutoGovernanceConfiguration.modelVersionsConfig),
                stored != null ? stored.script : null);

        // The returned item, not the input, supplies the configuration handed back.
        DefaultAutoGovernanceConfiguration outputAutoGovernInstanceConfiguration = (DefaultAutoGovernanceConfiguration) governConfigurationDataService.upsertConfigurationItem(autoGovernInstanceLevelConfiguration);
        InstanceAutoGovernanceConfiguration output = outputAutoGovernInstanceConfiguration.instanceAutoGovernanceConfiguration;
        return ProjectAutoGovernanceConfiguration.build(null, output.bundlesConfig, output.modelsConfig, output.modelVersionsConfig);
    }

    /**
     * Returns the stored instance default, or all four parts disabled when no item exists.
     */
    @Override
    @GHMandatoryTransaction
    public InstanceAutoGovernanceConfiguration getInstanceAutoGovernConfiguration() throws IOException {
        return Optional.ofNullable((DefaultAutoGovernanceConfiguration) governConfigurationDataService.getConfigurationItemOrNull("default-autogovern"))
                .map(config -> config.instanceAutoGovernanceConfiguration)
                .orElse(InstanceAutoGovernanceConfiguration.build(AutoGovernanceConfiguration.buildDisabled(), AutoGovernanceConfiguration.buildDisabled(), AutoGovernanceConfiguration.buildDisabled(), AutoGovernanceConfiguration.buildDisabled()));
    }
}
