/*
 * Describes one manual governance request as optional parts: a project chosen either as a new one
 * to create or an existing one, plus bundle, model and model-version settings and project or model
 * auto-governance configurations. Each part is null when not requested. Nested static factories
 * build the parts, and build assembles only the four settings parts.
 */
package com.daltetra.gh.core.models.governance;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import javax.annotation.Nullable;

@UIModel
public class ManualGovernanceSettings {
    @UINullable
    public ProjectSettings projectSettings;

    @UINullable
    public ProjectAutoGovernanceConfiguration projectAutoGovernanceConfiguration;

    @UINullable
    public BundleSettings bundleSettings;

    @UINullable
    public ModelSettings modelSettings;

    @UINullable
    public ModelVersionSettings modelVersionSettings;

    @UINullable
    public ModelAutoGovernanceConfiguration modelAutoGovernanceConfiguration;

    /**
     * Primitive, so it is false unless set; it cannot be null despite the annotation.
     */
    @UINullable
    public boolean deleteAutoGovernanceConfiguration;

    public static ManualGovernanceSettings build() {
        // Every part null, the two auto-governance fields null and the delete flag false.
        return build(null, null, null, null);
    }

    /**
     * Leaves projectAutoGovernanceConfiguration and modelAutoGovernanceConfiguration null; callers
     * set them directly.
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
     * JSON tag "create" or "existing" selects the concrete project settings.
     */
    @PolyJSON({
            @Mapping(value = CreateProjectSettings.class, type = CreateProjectSettings.TYPE),
            @Mapping(value = ExistingProjectSettings.class, type = ExistingProjectSettings.TYPE),
    })
    public static abstract class ProjectSettings {
        // Flags for whether the project's child bundles and saved models are governed too.
        public boolean governChildrenBundles;
        public boolean governChildrenSavedModels;
    }

    public static class CreateProjectSettings extends ProjectSettings {
        public static final String TYPE = "create";

        public String versionId;
        @UINullable
        public String businessInitiativeArtifactId;

        /**
         * Sets only governChildrenBundles, so governChildrenSavedModels stays false.
         */
        public static CreateProjectSettings build(String versionId, boolean governChildrenBundles, @Nullable String businessInitiativeArtifactId) {
            CreateProjectSettings createProjectSettings = new CreateProjectSettings();
            createProjectSettings.versionId = versionId;
            createProjectSettings.governChildrenBundles = governChildrenBundles;
            createProjectSettings.businessInitiativeArtifactId = businessInitiativeArtifactId;
            return createProjectSettings;
        }
    }

    public static class ExistingProjectSettings extends ProjectSettings {
        public static final String TYPE = "existing";

        public String artifactId;

        /**
         * Identifies the project by artifactId instead of a versionId; governChildrenSavedModels
         * stays false.
         */
        public static ExistingProjectSettings build(String artifactId, boolean governChildrenBundles) {
            ExistingProjectSettings existingProjectSettings = new ExistingProjectSettings();
            existingProjectSettings.artifactId = artifactId;
            existingProjectSettings.governChildrenBundles = governChildrenBundles;
            return existingProjectSettings;
        }
    }

    public static class BundleSettings {
        public String versionId;

        public static BundleSettings build(String versionId) {
            BundleSettings bundleSettings = new BundleSettings();
            bundleSettings.versionId = versionId;
            return bundleSettings;
        }
    }

    public static class ModelSettings {
        public String versionId;
        public boolean governChildrenSavedModelVersions;

        /**
         * The governChildrenVersions argument is stored as governChildrenSavedModelVersions.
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

        public static ModelVersionSettings build(String versionId) {
            ModelVersionSettings modelVersionSettings = new ModelVersionSettings();
            modelVersionSettings.versionId = versionId;
            return modelVersionSettings;
        }
    }
}
