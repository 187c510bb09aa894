/*
 * Static helpers read governance facts from artifacts and governance settings. One helper maps
 * each of five Daltetra item blueprints to its Govern counterpart and throws ValidationException
 * for anything else. Others test artifact fields for governed, hidden and license-gated status. A
 * group of extractors pulls one value out of an InputGovernanceSettings by visiting it with an
 * anonymous visitor that writes into a one-slot array. A last pair collects the child reference
 * ids stored on project and saved model artifacts.
 */
package com.daltetra.gh.core.services.governance.utils;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.AutoGovernanceEffectiveAction;
import com.daltetra.gh.core.models.governance.IInputGovernanceSettingsVisitor;
import com.daltetra.gh.core.models.governance.InputGovernanceSettings;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.validation.errors.ValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Static helpers that map Daltetra artifacts to their governing blueprints and read governance
 * settings.
 */
public class GovernanceUtils {

    /**
     * Maps a Daltetra item blueprint to the Govern blueprint that governs it. For example, a saved
     * model maps to the Govern model blueprint. Any other blueprint throws ValidationException.
     */
    public static String getDefaultGoverningBlueprintIdForDSSArtifact(Artifact artifact) {
        // Checks compare only the blueprintId of the artifact's blueprint version, so every
        // version of a Daltetra blueprint maps to the same Govern blueprint.
        if (SystemProvidedConstants.DALTETRA_PROJECT.matchBlueprint(artifact.blueprintVersionId.blueprintId)) {
            return SystemProvidedConstants.GOVERN_PROJECT.blueprintId;
        }

        if (SystemProvidedConstants.DALTETRA_BUNDLE.matchBlueprint(artifact.blueprintVersionId.blueprintId)) {
            return SystemProvidedConstants.GOVERN_BUNDLE.blueprintId;
        }

        if (SystemProvidedConstants.DALTETRA_DATASET.matchBlueprint(artifact.blueprintVersionId.blueprintId)) {
            return SystemProvidedConstants.GOVERN_DATASET.blueprintId;
        }

        if (SystemProvidedConstants.DALTETRA_SAVED_MODEL.matchBlueprint(artifact.blueprintVersionId.blueprintId)) {
            return SystemProvidedConstants.GOVERN_MODEL.blueprintId;
        }

        if (SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.matchBlueprint(artifact.blueprintVersionId.blueprintId)) {
            return SystemProvidedConstants.GOVERN_MODEL_VERSION.blueprintId;
        }

        throw new ValidationException("Not default governing BlueprintVersionId found for " + artifact.blueprintVersionId.blueprintId);
    }

    /**
     * Returns `true` when the artifact is governed, i.e. its `governed_by` field is set.
     */
    public static boolean isGoverned(Artifact artifact) {
        // The value is cast to String, and StringUtils.isNotBlank is false for null, empty or
        // whitespace-only text, so a missing field or "  " both count as not governed.
        return StringUtils.isNotBlank((String) artifact.fields.get("governed_by"));
    }

    public static boolean isHidden(Artifact artifact) {
        // Objects.equals against Boolean true means only a Boolean true value counts; a missing
        // field, false or the string "true" all give false.
        return Objects.equals(artifact.fields.get("hidden_in_governable_items_table"), true);
    }

    @Nullable
    public static BlueprintVersionId extractGoverningBlueprintVersion(InputGovernanceSettings inputGovernanceSettings) {
        // A one-element array is used because the anonymous visitor can only capture effectively
        // final locals. The array reference stays fixed while its slot is written.
        BlueprintVersionId[] daltetraItemBlueprintVersionId = new BlueprintVersionId[1];

        // Only the four settings kinds overridden here write the slot. For any other kind, what
        // happens depends on the visitor's default method, and the result stays null if that
        // method leaves the slot untouched.
        inputGovernanceSettings.accept(new IInputGovernanceSettingsVisitor() {
            @Override
            public void visit(InputGovernanceSettings.ProjectSettings governanceSettings) {
                daltetraItemBlueprintVersionId[0] = governanceSettings.blueprintVersionId;
            }

            @Override
            public void visit(InputGovernanceSettings.BundleSettings governanceSettings) {
                daltetraItemBlueprintVersionId[0] = governanceSettings.blueprintVersionId;
            }

            @Override
            public void visit(InputGovernanceSettings.ModelSettings governanceSettings) {
                daltetraItemBlueprintVersionId[0] = governanceSettings.blueprintVersionId;
            }

            @Override
            public void visit(InputGovernanceSettings.ModelVersionSettings governanceSettings) {
                daltetraItemBlueprintVersionId[0] = governanceSettings.blueprintVersionId;
            }
        });

        return daltetraItemBlueprintVersionId[0];
    }

    @Nullable
    public static Artifact extractPrefilledGovernArtifact(InputGovernanceSettings inputGovernanceSettings) {
        // Same one-slot pattern as the blueprint extractor. The result is null when the chosen
        // settings carry no prefill artifact or the settings kind is not one of the four handled
        // here.
        Artifact[] prefilledGovernArtifact = new Artifact[1];

        inputGovernanceSettings.accept(new IInputGovernanceSettingsVisitor() {
            @Override
            public void visit(InputGovernanceSettings.ProjectSettings governanceSettings) {
                prefilledGovernArtifact[0] = governanceSettings.prefillArtifact;
            }

            @Override
            public void visit(InputGovernanceSettings.BundleSettings governanceSettings) {
                prefilledGovernArtifact[0] = governanceSettings.prefillArtifact;
            }

            @Override
            public void visit(InputGovernanceSettings.ModelSettings governanceSettings) {
                prefilledGovernArtifact[0] = governanceSettings.prefillArtifact;
            }

            @Override
            public void visit(InputGovernanceSettings.ModelVersionSettings governanceSettings) {
                prefilledGovernArtifact[0] = governanceSettings.prefillArtifact;
            }
        });

        return prefilledGovernArtifact[0];
    }

    public static AutoGovernanceEffectiveAction extractAction(InputGovernanceSettings inputGovernanceSettings) {
        // Unlike the other extractors, this visitor also handles existing-project settings, which
        // carry no action of their own and are reported as GOVERN.
        AutoGovernanceEffectiveAction[] action = new AutoGovernanceEffectiveAction[1];

        inputGovernanceSettings.accept(new IInputGovernanceSettingsVisitor() {
            @Override
            public void visit(InputGovernanceSettings.ProjectSettings governanceSettings) {
                action[0] = governanceSettings.action;
            }

            @Override
            public void visit(InputGovernanceSettings.ExistingProjectSettings governanceSettings) {
                action[0] = AutoGovernanceEffectiveAction.GOVERN;
            }

            @Override
            public void visit(InputGovernanceSettings.BundleSettings governanceSettings) {
                action[0] = governanceSettings.action;
            }

            @Override
            public void visit(InputGovernanceSettings.ModelSettings governanceSettings) {
                action[0] = governanceSettings.action;
            }

            @Override
            public void visit(InputGovernanceSettings.ModelVersionSettings governanceSettings) {
                action[0] = governanceSettings.action;
            }
        });

        return action[0];
    }

    @Nullable
    public static ArtifactAutoGovernanceConfiguration extractArtifactAutoGovernanceConfigurationToUpdate(InputGovernanceSettings inputGovernanceSettings) {
        // Only project, existing-project and model settings carry a configuration here. Bundle and
        // model version settings leave the slot untouched, so they return null unless the
        // visitor's defaults write it.
        ArtifactAutoGovernanceConfiguration[] config = new ArtifactAutoGovernanceConfiguration[1];

        inputGovernanceSettings.accept(new IInputGovernanceSettingsVisitor() {
            @Override
            public void visit(InputGovernanceSettings.ProjectSettings governanceSettings) {
                config[0] = governanceSettings.projectAutoGovernanceConfiguration;
            }

            @Override
            public void visit(InputGovernanceSettings.ExistingProjectSettings governanceSettings) {
                config[0] = governanceSettings.projectAutoGovernanceConfiguration;
            }

            @Override
            public void visit(InputGovernanceSettings.ModelSettings governanceSettings) {
                config[0] = governanceSettings.modelAutoGovernanceConfiguration;
            }
        });

        return config[0];
    }

    public static boolean artifactIsGovernableWithAdvancedLicense(Artifact artifact) {
        // Returns false for the two cases listed below and true for every other artifact,
        // including non-Daltetra ones.
        BlueprintVersionId blueprintVersionId = artifact.blueprintVersionId;
        // The model type is compared only when it is a String. A saved model whose model_type is
        // missing or not a String therefore passes the first case.
        Object modelType = artifact.fields.get("model_type");

        // Advanced license is required for governing
        // - LLM saved models
        // - saved model versions of restricted blueprint versions
        if (
            (
                SystemProvidedConstants.DALTETRA_SAVED_MODEL.matchBlueprint(blueprintVersionId) &&
                modelType instanceof String && org.apache.commons.lang3.StringUtils.equals((String) modelType, "LLM_GENERIC_RAW")
            ) ||
            (
                SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.matchBlueprint(blueprintVersionId)
                && SystemProvidedConstants.RESTRICTED_TO_ADVANCED_LICENSE_SAVED_MODEL_VERSIONS.contains(blueprintVersionId.versionId)
            )
        ) return false;

        // Example: a saved model whose model_type is "LLM_GENERIC_RAW" returns false. A saved
        // model version returns true unless its versionId is in the restricted set.
        return true;
    }

    public static List<String> getDaltetraItemChildrenIds(Artifact daltetraArtifact) {
        // A project contributes its bundle and saved model references, and a saved model
        // contributes its version references. Any other blueprint contributes nothing, so the
        // result is empty.
        List<String> childrenFields = SystemProvidedConstants.DALTETRA_PROJECT.matchBlueprint(daltetraArtifact.blueprintVersionId) ? List.of(
                "daltetra_bundles",
                "daltetra_saved_models") :
                SystemProvidedConstants.DALTETRA_SAVED_MODEL.matchBlueprint(daltetraArtifact.blueprintVersionId) ? List.of("daltetra_saved_model_versions") :
                        List.of();
        // References are concatenated field by field, so bundle ids come before saved model ids.
        // Stream.toList returns a list that cannot be modified.
        return childrenFields.stream()
                .flatMap(field -> safeReferencesKeys(daltetraArtifact, field).stream())
                .toList();
    }

    /**
     * Reads the string references stored in the given field, removing null entries.
     *
     * @return the list of string keys, or an empty list when the field is missing or not a list of strings
     */
    private static List<String> safeReferencesKeys(Artifact artifact, String fieldId) {
        // Example: a field holding [null, "m1"] yields ["m1"]. A field holding [null, 5] becomes
        // [5], fails the String test and yields an empty list, as does a field that is missing or
        // holds a non-list value.
        return Optional.ofNullable(artifact.fields.get(fieldId))
                .filter(List.class::isInstance)
                .map(m -> (List<?>) m)
                .map(l -> {
                    // Nulls are removed before the type test, so a leading null cannot hide a
                    // String in a later position.
                    l.removeIf(Objects::isNull);
                    return l;
                })
                .filter(list -> list.isEmpty() || list.get(0) instanceof String)
                .map(l -> (List<String>) l)
                .orElse(new ArrayList<>());
    }
}
