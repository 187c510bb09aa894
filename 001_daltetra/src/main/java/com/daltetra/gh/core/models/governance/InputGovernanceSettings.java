/*
 * Input describing how to govern one Daltetra item, in one of five concrete forms: new project,
 * existing project, bundle, model and model version. The @PolyJSON mappings select the subclass
 * from a type value equal to each class's TYPE constant. accept hands the object to the matching
 * overload of IInputGovernanceSettingsVisitor, which is how GovernanceSettingsValidationService
 * tells the forms apart. The static build methods fill the public fields in code, and fields left
 * unset keep their defaults: DO_NOTHING for action and null elsewhere.
 */
package com.daltetra.gh.core.models.governance;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.j2ts.annotations.UIModel;

import javax.annotation.Nullable;

/**
 * Binds each concrete class to its TYPE string, for example ModelVersionSettings to
 * "model-version". The abstract CommonProjectSettings has no entry of its own.
 */
@PolyJSON({
    @Mapping(value = InputGovernanceSettings.ProjectSettings.class, type = InputGovernanceSettings.ProjectSettings.TYPE),
    @Mapping(value = InputGovernanceSettings.ExistingProjectSettings.class, type = InputGovernanceSettings.ExistingProjectSettings.TYPE),
    @Mapping(value = InputGovernanceSettings.ModelSettings.class, type = InputGovernanceSettings.ModelSettings.TYPE),
    @Mapping(value = InputGovernanceSettings.BundleSettings.class, type = InputGovernanceSettings.BundleSettings.TYPE),
    @Mapping(value = InputGovernanceSettings.ModelVersionSettings.class, type = InputGovernanceSettings.ModelVersionSettings.TYPE),
})
@UIModel
public abstract class InputGovernanceSettings {

    // Each concrete class implements this as visitor.visit(this). The compile-time type of this
    // selects the overload, so no instanceof checks are needed.
    public abstract void accept(IInputGovernanceSettingsVisitor governanceSettingsVisitor);


    // Settings for governing a new item from a Daltetra project. Action defaults to DO_NOTHING, so
    // an unset action results in no governance.
    public static class ProjectSettings extends CommonProjectSettings {

        public static final String TYPE = "project";

        @Nullable
        public Artifact prefillArtifact;
        // settings :
        public AutoGovernanceEffectiveAction action = AutoGovernanceEffectiveAction.DO_NOTHING;
        /**
         * May be null unless action is GOVERN, in which case validation requires a version
         * matching GOVERN_PROJECT.
         */
        @Nullable
        public BlueprintVersionId blueprintVersionId;
        /**
         * Optional link to a business initiative artifact. When not blank, it must point to an
         * artifact whose blueprint matches BUSINESS_INITIATIVE.
         */
        @Nullable
        public String businessInitiativeArtifactId;

        /**
         * Copies the four arguments into a new instance without checking them. Passing a null
         * action replaces the DO_NOTHING default with null.
         */
        public static ProjectSettings build(
            AutoGovernanceEffectiveAction action,
            @Nullable BlueprintVersionId blueprintVersionId,
            @Nullable String businessInitiativeArtifactId,
            @Nullable Artifact prefillArtifact
        ) {
            ProjectSettings projectSettings = new ProjectSettings();
            projectSettings.action = action;
            projectSettings.blueprintVersionId = blueprintVersionId;
            projectSettings.businessInitiativeArtifactId = businessInitiativeArtifactId;
            projectSettings.prefillArtifact = prefillArtifact;
            return projectSettings;
        }

        /**
         * Shortcut for settings with no prefill artifact.
         */
        public static ProjectSettings build(
            AutoGovernanceEffectiveAction action,
            @Nullable BlueprintVersionId blueprintVersionId,
            @Nullable String businessInitiativeArtifactId
        ) {
            return build(action, blueprintVersionId, businessInitiativeArtifactId, null);
        }

        @Override
        public void accept(IInputGovernanceSettingsVisitor governanceSettingsVisitor) {
            governanceSettingsVisitor.visit(this);
        }

    }

    // Parent of the two project forms, holding the auto-governance configuration both can carry.
    // Because it is abstract and has no accept, it is never dispatched on its own.
    public abstract static class CommonProjectSettings extends InputGovernanceSettings {
        @Nullable
        public ProjectAutoGovernanceConfiguration projectAutoGovernanceConfiguration;
    }

    // Links the Daltetra project to an already existing govern project artifact instead of creating
    // one. It has no action field, and validation requires every parent to be governed and none
    // hidden.
    public static class ExistingProjectSettings extends CommonProjectSettings {
        public static final String TYPE = "existing-project";

        /**
         * Id of the existing artifact to link. Validation requires that artifact's blueprint id to
         * equal GOVERN_PROJECT.blueprintId exactly.
         */
        public String artifactId;

        public static ExistingProjectSettings build(String projectExistingArtifactId) {
            ExistingProjectSettings settings = new ExistingProjectSettings();
            settings.artifactId = projectExistingArtifactId;
            return settings;
        }

        @Override
        public void accept(IInputGovernanceSettingsVisitor governanceSettingsVisitor) {
            governanceSettingsVisitor.visit(this);
        }
    }

    // Governs a saved model: the target must match DALTETRA_SAVED_MODEL, and GOVERN requires a
    // blueprint version matching GOVERN_MODEL. It is the only form with a model auto-governance
    // configuration, which no build method sets.
    public static class ModelSettings extends InputGovernanceSettings {

        public static final String TYPE = "model";

        @Nullable
        public Artifact prefillArtifact;
        // settings :
        public AutoGovernanceEffectiveAction action = AutoGovernanceEffectiveAction.DO_NOTHING;
        @Nullable
        public BlueprintVersionId blueprintVersionId;
        @Nullable
        public ModelAutoGovernanceConfiguration modelAutoGovernanceConfiguration;

        public static ModelSettings build(
            AutoGovernanceEffectiveAction action,
            @Nullable BlueprintVersionId blueprintVersionId,
            @Nullable Artifact prefillArtifact
        ) {
            ModelSettings modelSettings = new ModelSettings();
            modelSettings.action = action;
            modelSettings.blueprintVersionId = blueprintVersionId;
            modelSettings.prefillArtifact = prefillArtifact;
            return modelSettings;
        }

        public static ModelSettings build(AutoGovernanceEffectiveAction action, @Nullable BlueprintVersionId blueprintVersionId) {
            return build(action, blueprintVersionId, null);
        }

        @Override
        public void accept(IInputGovernanceSettingsVisitor governanceSettingsVisitor) {
            governanceSettingsVisitor.visit(this);
        }

    }

    // Governs a bundle: the target must match DALTETRA_BUNDLE, and GOVERN requires a blueprint
    // version matching GOVERN_BUNDLE.
    public static class BundleSettings extends InputGovernanceSettings {

        public static final String TYPE = "bundle";

        @Nullable
        public Artifact prefillArtifact;
        // settings :
        public AutoGovernanceEffectiveAction action = AutoGovernanceEffectiveAction.DO_NOTHING;
        @Nullable
        public BlueprintVersionId blueprintVersionId;

        public static BundleSettings build(AutoGovernanceEffectiveAction action, @Nullable BlueprintVersionId blueprintVersionId, @Nullable Artifact prefillArtifact) {
            BundleSettings bundleSettings = new BundleSettings();
            bundleSettings.action = action;
            bundleSettings.blueprintVersionId = blueprintVersionId;
            bundleSettings.prefillArtifact = prefillArtifact;
            return bundleSettings;
        }

        public static BundleSettings build(AutoGovernanceEffectiveAction action, @Nullable BlueprintVersionId blueprintVersionId) {
            return build(action, blueprintVersionId, null);
        }

        @Override
        public void accept(IInputGovernanceSettingsVisitor governanceSettingsVisitor) {
            governanceSettingsVisitor.visit(this);
        }

    }

    // Governs a saved model version: the target must match DALTETRA_SAVED_MODEL_VERSION, and
    // GOVERN requires a blueprint version matching GOVERN_MODEL_VERSION.
    public static class ModelVersionSettings extends InputGovernanceSettings {

        public static final String TYPE = "model-version";
        // settings :
        public AutoGovernanceEffectiveAction action = AutoGovernanceEffectiveAction.DO_NOTHING;
        @Nullable
        public Artifact prefillArtifact;
        @Nullable
        public BlueprintVersionId blueprintVersionId;

        public static ModelVersionSettings build(AutoGovernanceEffectiveAction action, @Nullable BlueprintVersionId blueprintVersionId, @Nullable Artifact prefillArtifact) {
            ModelVersionSettings settings = new ModelVersionSettings();
            settings.action = action;
            settings.blueprintVersionId = blueprintVersionId;
            settings.prefillArtifact = prefillArtifact;
            return settings;
        }

        /**
         * Two-argument overloads like this one pass a null prefill artifact to the three-argument
         * build.
         */
        public static ModelVersionSettings build(AutoGovernanceEffectiveAction action,
                                                 @Nullable BlueprintVersionId blueprintVersionId) {
            return build(action, blueprintVersionId, null);
        }

        @Override
        public void accept(IInputGovernanceSettingsVisitor governanceSettingsVisitor) {
            governanceSettingsVisitor.visit(this);
        }

    }

}
