/*
 * A mutable data holder that carries up to six optional settings objects, one per level (project,
 * project auto-governance configuration, bundle, model, model version, model auto-governance
 * configuration), plus a delete flag. The static build factories create instances by assigning
 * public fields directly, and the nested settings classes follow the same pattern. Project
 * settings are polymorphic: the PolyJSON annotation pairs each of the two concrete subclasses with
 * a type string. Those strings match each subclass's TYPE constant. Any field a factory does not
 * take keeps its Java default (null or false).
 */
package com.daltetra.gh.core.models.governance;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import javax.annotation.Nullable;

@UIModel
public class ManualGovernanceSettings {
    @Nullable public ProjectSettings projectSettings;
    @Nullable public ProjectAutoGovernanceConfiguration projectAutoGovernanceConfiguration;
    @Nullable public BundleSettings bundleSettings;
    @Nullable public ModelSettings modelSettings;
    @Nullable public ModelVersionSettings modelVersionSettings;
    @Nullable public ModelAutoGovernanceConfiguration modelAutoGovernanceConfiguration;
    /**
     * As a primitive boolean this is never null on the Java side; it starts false unless a caller
     * sets it directly, since neither build overload touches it.
     */
    @UINullable public boolean deleteAutoGovernanceConfiguration = false;

    public ManualGovernanceSettings() {}

    /**
     * Gives the same state as the no-arg constructor: every settings field null and the delete
     * flag false.
     */
    public static ManualGovernanceSettings build() {
        return build(null, null, null, null);
    }

    /**
     * Only the four given settings are assigned. Both auto-governance configuration fields stay
     * null and the delete flag stays false, so callers must set those fields afterwards if they
     * need them.
     */
    public static ManualGovernanceSettings build(@Nullable ProjectSettings projectSettings,
                                                 @Nullable BundleSettings bundleSettings,
                                                 @Nullable ModelSettings modelSettings,
                                                 @Nullable ModelVersionSettings modelVersionSettings) {
        ManualGovernanceSettings manualGovernanceSettings = new ManualGovernanceSettings();
        manualGovernanceSettings.projectSettings = projectSettings;
        manualGovernanceSettings.bundleSettings = bundleSettings;
        manualGovernanceSettings.modelSettings = modelSettings;
        manualGovernanceSettings.modelVersionSettings = modelVersionSettings;
        return manualGovernanceSettings;
    }

    /**
     * The type strings here must stay equal to the TYPE constants of the matching subclasses;
     * "create" selects CreateProjectSettings and "existing" selects ExistingProjectSettings.
     */
    @PolyJSON({
        @Mapping(value = CreateProjectSettings.class, type = "create"),
        @Mapping(value = ExistingProjectSettings.class, type = "existing")
    })
    public static abstract class ProjectSettings {
        // The three children flags are shared by both subclasses and default to false.
        public boolean governChildrenBundles;
        public boolean governChildrenSavedModels;
        public boolean governChildrenAugmentedSavedModelVersions;
    }

    public static class CreateProjectSettings extends ProjectSettings {
        public static final String TYPE = "create";

        public String versionId;
        @Nullable public String businessInitiativeArtifactId;

        public CreateProjectSettings() {}

        /**
         * Only the bundle and saved-model children flags are taken;
         * governChildrenAugmentedSavedModelVersions is not set and keeps its default of false.
         */
        public static CreateProjectSettings build(String versionId,
                                                  boolean governChildrenBundles, boolean governChildrenSavedModels,
                                                  @Nullable String businessInitiativeArtifactId) {
            CreateProjectSettings createProjectSettings = new CreateProjectSettings();
            createProjectSettings.versionId = versionId;
            createProjectSettings.governChildrenBundles = governChildrenBundles;
            createProjectSettings.governChildrenSavedModels = governChildrenSavedModels;
            createProjectSettings.businessInitiativeArtifactId = businessInitiativeArtifactId;
            return createProjectSettings;
        }
    }

    public static class ExistingProjectSettings extends ProjectSettings {
        public static final String TYPE = "existing";

        public String artifactId;

        public ExistingProjectSettings() {}

        /**
         * Like the create variant, this leaves governChildrenAugmentedSavedModelVersions at false,
         * and it identifies the project by artifactId instead of a versionId.
         */
        public static ExistingProjectSettings build(String artifactId,
                                                    boolean governChildrenBundles, boolean governChildrenSavedModels) {
            ExistingProjectSettings existingProjectSettings = new ExistingProjectSettings();
            existingProjectSettings.artifactId = artifactId;
            existingProjectSettings.governChildrenBundles = governChildrenBundles;
            existingProjectSettings.governChildrenSavedModels = governChildrenSavedModels;
            return existingProjectSettings;
        }
    }

    public static class BundleSettings {
        public String versionId;

        public BundleSettings() {}

        public static BundleSettings build(String versionId) {
            BundleSettings bundleSettings = new BundleSettings();
            bundleSettings.versionId = versionId;
            return bundleSettings;
        }
    }

    public static class ModelSettings {
        public String versionId;
        public boolean governChildrenSavedModelVersions;

        public ModelSettings() {}

        /**
         * The governChildrenVersions argument is stored in governChildrenSavedModelVersions.
         */
        public static ModelSettings build(String versionId, boolean governChildrenVersions) {
            ModelSettings modelSettings = new ModelSettings();
            modelSettings.versionId = versionId;
            modelSettings.governChildrenSavedModelVersions = governChildrenVersions;
            return modelSettings;
        }
    }

    public static class ModelVersionSettings {
        public String versionId;

        public ModelVersionSettings() {}

        public static ModelVersionSettings build(String versionId) {
            ModelVersionSettings modelVersionSettings = new ModelVersionSettings();
            modelVersionSettings.versionId = versionId;
            return modelVersionSettings;
        }
    }
}
