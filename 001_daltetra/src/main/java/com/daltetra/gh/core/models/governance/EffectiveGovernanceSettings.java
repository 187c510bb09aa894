/*
 * Models the effective governance settings computed for one kind of entity, as an abstract base
 * with five concrete variants: project, existing project, model, bundle and model version. The
 * @PolyJSON mapping ties each variant to its TYPE string, so the string and the class must stay in
 * step. The two project variants share a configuration, its source and an optional suggestion
 * through an abstract middle class. Each variant has a static build that sets its fields from
 * arguments, and fields that build does not take keep their declared defaults or stay null.
 */
package com.daltetra.gh.core.models.governance;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.j2ts.annotations.UIModel;

import javax.annotation.Nullable;

@PolyJSON({
        // Each entry pairs a TYPE constant with its class. CommonProjectSettings and the base
        // class are abstract and have no entry, and a concrete variant left out of this list has
        // no type string registered.
        @Mapping(type = EffectiveGovernanceSettings.ProjectSettings.TYPE, value = EffectiveGovernanceSettings.ProjectSettings.class),
        @Mapping(type = EffectiveGovernanceSettings.ExistingProjectSettings.TYPE, value = EffectiveGovernanceSettings.ExistingProjectSettings.class),
        @Mapping(type = EffectiveGovernanceSettings.ModelSettings.TYPE, value = EffectiveGovernanceSettings.ModelSettings.class),
        @Mapping(type = EffectiveGovernanceSettings.BundleSettings.TYPE, value = EffectiveGovernanceSettings.BundleSettings.class),
        @Mapping(type = EffectiveGovernanceSettings.ModelVersionSettings.TYPE, value = EffectiveGovernanceSettings.ModelVersionSettings.class)
})
@UIModel
public abstract class EffectiveGovernanceSettings {

    /**
     * This corresponds to the project configuration itself
     * (defined by itself or via inherit cascading settings)
     */
    public static class ProjectSettings extends CommonProjectSettings {

        /**
         * The type string this variant is registered under in the mapping above, so renaming it
         * changes that registration.
         */
        public static final String TYPE = "project";

        /**
         * Together with status, these are the values a ProjectSettings created with new keeps
         * until build or a caller overwrites them: DO_NOTHING and AUTO.
         */
        public AutoGovernanceEffectiveAction action = AutoGovernanceEffectiveAction.DO_NOTHING;

        public AutoGovernanceStatus status = AutoGovernanceStatus.AUTO;

        @Nullable
        public BlueprintVersionId blueprintVersionId;

        @Nullable
        public String businessInitiativeArtifactId;

        /**
         * Sets the four fields of this class and the two inherited from CommonProjectSettings.
         * suggestedProjectAutoGovernanceConfiguration is not taken and stays null.
         */
        public static ProjectSettings build(AutoGovernanceEffectiveAction action,
                                            AutoGovernanceStatus status,
                                            @Nullable BlueprintVersionId blueprintVersionId,
                                            @Nullable String businessInitiativeArtifactId,
                                            ProjectAutoGovernanceConfiguration projectAutoGovernanceConfiguration,
                                            AutoGovernanceConfigurationSource autoGovernanceConfigurationSource) {
            ProjectSettings projectSettings = new ProjectSettings();
            projectSettings.action = action;
            projectSettings.status = status;
            projectSettings.blueprintVersionId = blueprintVersionId;
            projectSettings.businessInitiativeArtifactId = businessInitiativeArtifactId;
            projectSettings.projectAutoGovernanceConfiguration = projectAutoGovernanceConfiguration;
            projectSettings.autoGovernanceConfigurationSource = autoGovernanceConfigurationSource;
            return projectSettings;
        }

    }

    /**
     * Settings computed for an already existing project artifact: shows the effective
     * children configuration for an update on that project.
     * (The request needs to be done on the existing project artifact)
     */
    public static class ExistingProjectSettings extends CommonProjectSettings {

        public static final String TYPE = "existing-project";

        /**
         * Unlike ProjectSettings, this variant has no action and no blueprint version. It carries
         * the existing project's artifact id and status next to the shared project configuration.
         */
        public AutoGovernanceStatus status = AutoGovernanceStatus.AUTO;

        public String artifactId;

        /**
         * Sets the artifact id, the status and the two inherited fields, and leaves the suggested
         * configuration null.
         */
        public static ExistingProjectSettings build(
                String artifactId, AutoGovernanceStatus status,
                ProjectAutoGovernanceConfiguration projectAutoGovernanceConfiguration,
                AutoGovernanceConfigurationSource autoGovernanceConfigurationSource) {
            ExistingProjectSettings existingProjectSettings = new ExistingProjectSettings();
            existingProjectSettings.artifactId = artifactId;
            existingProjectSettings.status = status;
            existingProjectSettings.projectAutoGovernanceConfiguration = projectAutoGovernanceConfiguration;
            existingProjectSettings.autoGovernanceConfigurationSource = autoGovernanceConfigurationSource;
            return existingProjectSettings;
        }

    }

    // Abstract, and registered under no type string in the mapping; the two project variants
    // inherit its configuration, source and suggestion fields.
    public static abstract class CommonProjectSettings extends EffectiveGovernanceSettings {

        public ProjectAutoGovernanceConfiguration projectAutoGovernanceConfiguration;

        public AutoGovernanceConfigurationSource autoGovernanceConfigurationSource;

        /**
         * This is a "manual / warning suggestion" added (adaptation is needed).
         */
        @Nullable
        public ProjectAutoGovernanceConfiguration suggestedProjectAutoGovernanceConfiguration;

    }

    // Like ProjectSettings, this variant has an action, a status and an optional blueprint
    // version. Its configuration is a ModelAutoGovernanceConfiguration, and it has no business
    // initiative id.
    public static class ModelSettings extends EffectiveGovernanceSettings {

        public static final String TYPE = "model";

        public AutoGovernanceEffectiveAction action = AutoGovernanceEffectiveAction.DO_NOTHING;

        public AutoGovernanceStatus status = AutoGovernanceStatus.AUTO;

        @Nullable
        public BlueprintVersionId blueprintVersionId;

        public ModelAutoGovernanceConfiguration modelAutoGovernanceConfiguration;

        public AutoGovernanceConfigurationSource autoGovernanceConfigurationSource;

        /**
         * This is a "manual / warning suggestion" added (adaptation is needed).
         */
        @Nullable
        public ModelAutoGovernanceConfiguration suggestedModelAutoGovernanceConfiguration;

        /**
         * Sets the five fields other than the suggestion.
         * suggestedModelAutoGovernanceConfiguration is not taken and stays null.
         */
        public static ModelSettings build(AutoGovernanceEffectiveAction action,
                                          AutoGovernanceStatus status,
                                          @Nullable BlueprintVersionId blueprintVersionId,
                                          ModelAutoGovernanceConfiguration modelAutoGovernanceConfiguration,
                                          AutoGovernanceConfigurationSource autoGovernanceConfigurationSource) {
            ModelSettings modelSettings = new ModelSettings();
            modelSettings.action = action;
            modelSettings.status = status;
            modelSettings.blueprintVersionId = blueprintVersionId;
            modelSettings.modelAutoGovernanceConfiguration = modelAutoGovernanceConfiguration;
            modelSettings.autoGovernanceConfigurationSource = autoGovernanceConfigurationSource;
            return modelSettings;
        }


    }

    // Carries only action, status and an optional blueprint version, with no configuration and no
    // configuration source.
    public static class BundleSettings extends EffectiveGovernanceSettings {

        public static final String TYPE = "bundle";

        public AutoGovernanceEffectiveAction action = AutoGovernanceEffectiveAction.DO_NOTHING;

        public AutoGovernanceStatus status = AutoGovernanceStatus.AUTO;

        @Nullable
        public BlueprintVersionId blueprintVersionId;

        /**
         * The arguments replace the DO_NOTHING and AUTO defaults, so passing null for action or
         * status leaves those fields null.
         */
        public static BundleSettings build(AutoGovernanceEffectiveAction action,
                                           AutoGovernanceStatus status,
                                           @Nullable BlueprintVersionId blueprintVersionId) {
            BundleSettings bundleSettings = new BundleSettings();
            bundleSettings.action = action;
            bundleSettings.status = status;
            bundleSettings.blueprintVersionId = blueprintVersionId;
            return bundleSettings;
        }

    }

    // Has the same three fields as BundleSettings but is registered under its own type string, so
    // the two variants stay distinct in the mapping.
    public static class ModelVersionSettings extends EffectiveGovernanceSettings {

        public static final String TYPE = "model-version";

        public AutoGovernanceEffectiveAction action = AutoGovernanceEffectiveAction.DO_NOTHING;

        public AutoGovernanceStatus status = AutoGovernanceStatus.AUTO;

        @Nullable
        public BlueprintVersionId blueprintVersionId;

        /**
         * Like the other build methods, a null action or status argument overwrites the declared
         * default.
         */
        public static ModelVersionSettings build(AutoGovernanceEffectiveAction action,
                                                 AutoGovernanceStatus status,
                                                 @Nullable BlueprintVersionId blueprintVersionId) {
            ModelVersionSettings modelVersionSettings = new ModelVersionSettings();
            modelVersionSettings.action = action;
            modelVersionSettings.status = status;
            modelVersionSettings.blueprintVersionId = blueprintVersionId;
            return modelVersionSettings;
        }

    }

}
