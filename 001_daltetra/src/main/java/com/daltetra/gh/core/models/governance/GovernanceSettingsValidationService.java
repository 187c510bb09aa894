/*
 * Checks a request to govern a Daltetra item and rejects bad input with a ValidationException.
 * validateFromManualGovern rejects an item that is already governed, then compares the requested
 * action with the state of the item's ancestors. validateInputSettings checks the governing
 * blueprint version named by the settings, and checks that the settings kind and blueprint fit the
 * target artifact. Both branch on the settings subclass through an anonymous
 * IInputGovernanceSettingsVisitor, and each accept call runs exactly one visit overload.
 */
package com.daltetra.gh.core.models.governance;

import static com.daltetra.gh.core.services.system.SystemProvidedConstants.BUSINESS_INITIATIVE;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_BUNDLE;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_PROJECT;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_SAVED_MODEL;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.GOVERN_BUNDLE;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.GOVERN_MODEL;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.GOVERN_MODEL_VERSION;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.GOVERN_PROJECT;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.governance.utils.GovernanceUtils;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GovernanceSettingsValidationService implements IGovernanceSettingsValidationService {
    @Autowired
    private IArtifactsDataService artifactsDataService;
    @Autowired
    private IBlueprintsDataService blueprintsDataService;

    /**
     * The already-governed check runs first, so the ancestry is never loaded for a governed item.
     * An IOException from loading the ancestry propagates to the caller.
     */
    @Override
    @GHMandatoryTransaction
    public void validateFromManualGovern(
        EnrichedArtifact daltetraItemToGovern,
        InputGovernanceSettings inputGovernanceSettings
    ) throws IOException {

        if (GovernanceUtils.isGoverned(daltetraItemToGovern.artifact)) {
            throw new ValidationException("Artifact of ID `" + daltetraItemToGovern.artifact.id + "` is already governed");
        }

        validateActionMatchesAncestorsState(inputGovernanceSettings, daltetraItemToGovern);
    }

    /**
     * The four settings kinds that carry an action share two rules: GOVERN needs every ancestor
     * governed, and any action but HIDE needs no ancestor hidden. For example, DO_NOTHING under a
     * hidden parent fails with the hide-only message, while HIDE under the same parent passes. An
     * empty ancestry passes every rule, because anyMatch on an empty stream is false.
     */
    private void validateActionMatchesAncestorsState(InputGovernanceSettings inputGovernanceSettings, EnrichedArtifact daltetraItemToGovern) throws IOException {
        List<EnrichedArtifact> ancestry = artifactsDataService.getArtifactAndAncestry(daltetraItemToGovern.artifact.id);
        // Drops the first entry so that only the rest are checked as ancestors. The list is
        // changed in place, and remove(0) on an empty list throws IndexOutOfBoundsException.
        ancestry.remove(0);

        // The ancestry list is captured by the anonymous visitor and shared by every check inside
        // it.
        inputGovernanceSettings.accept(new IInputGovernanceSettingsVisitor() {
            @Override
            public void visit(InputGovernanceSettings.ProjectSettings governanceSettings) {
                // This runs before the hidden rule, so a GOVERN request under a parent that is
                // both ungoverned and hidden reports the govern message.
                if (governanceSettings.action == AutoGovernanceEffectiveAction.GOVERN) {
                    throwIfAncestorGoverned(ancestry, daltetraItemToGovern);
                }

                if (governanceSettings.action != AutoGovernanceEffectiveAction.HIDE) {
                    throwIfAncestorHidden(ancestry, daltetraItemToGovern);
                }
            }


            // Linking to an existing project carries no action, so both ancestor rules always
            // apply.
            @Override
            public void visit(InputGovernanceSettings.ExistingProjectSettings governanceSettings) {
                throwIfAncestorGoverned(ancestry, daltetraItemToGovern);
                throwIfAncestorHidden(ancestry, daltetraItemToGovern);
            }

            // Bundle, model and model version settings below follow the same two rules as project
            // settings.
            @Override
            public void visit(InputGovernanceSettings.BundleSettings governanceSettings) {
                if (governanceSettings.action == AutoGovernanceEffectiveAction.GOVERN) {
                    throwIfAncestorGoverned(ancestry, daltetraItemToGovern);
                }

                if (governanceSettings.action != AutoGovernanceEffectiveAction.HIDE) {
                    throwIfAncestorHidden(ancestry, daltetraItemToGovern);
                }
            }

            @Override
            public void visit(InputGovernanceSettings.ModelSettings governanceSettings) {
                if (governanceSettings.action == AutoGovernanceEffectiveAction.GOVERN) {
                    throwIfAncestorGoverned(ancestry, daltetraItemToGovern);
                }

                if (governanceSettings.action != AutoGovernanceEffectiveAction.HIDE) {
                    throwIfAncestorHidden(ancestry, daltetraItemToGovern);
                }
            }

            @Override
            public void visit(InputGovernanceSettings.ModelVersionSettings governanceSettings) {
                if (governanceSettings.action == AutoGovernanceEffectiveAction.GOVERN) {
                    throwIfAncestorGoverned(ancestry, daltetraItemToGovern);
                }

                if (governanceSettings.action != AutoGovernanceEffectiveAction.HIDE) {
                    throwIfAncestorHidden(ancestry, daltetraItemToGovern);
                }
            }
        });
    }

    /**
     * Throws when at least one ancestor is not governed according to GovernanceUtils.isGoverned.
     * It returns only if all ancestors are governed or there are none.
     */
    private static void throwIfAncestorGoverned(List<EnrichedArtifact> ancestry, EnrichedArtifact daltetraItemToGovern) {
        if (ancestry.stream().anyMatch(parent -> !GovernanceUtils.isGoverned(parent.artifact))) {
            String governErrorTemplate = "Govern action is not available on artifact with id `%s` because a parent is not governed";
            throw new ValidationException(String.format(governErrorTemplate, daltetraItemToGovern.artifact.id));
        }
    }

    /**
     * Throws when any ancestor is hidden according to GovernanceUtils.isHidden. The message names
     * the item being governed, not the hidden parent.
     */
    private static void throwIfAncestorHidden(List<EnrichedArtifact> ancestry, EnrichedArtifact daltetraItemToGovern) {
        if (ancestry.stream().anyMatch(parent -> GovernanceUtils.isHidden(parent.artifact))) {
            String hideErrorTemplate = "Only hide action is available on artifact with id `%s` because parent is hidden";
            throw new ValidationException(String.format(hideErrorTemplate, daltetraItemToGovern.artifact.id));
        }
    }

    /**
     * Two stages run in order: the governing blueprint version is checked against the store, then
     * the settings are matched to the target artifact's type. A failure in the first stage stops
     * before the second. The declared IOException can only come from blueprintsDataService,
     * because the visitor stage turns its IOExceptions into ValidationExceptions.
     */
    @Override
    public void validateInputSettings(EnrichedArtifact daltetraItemToGovern, InputGovernanceSettings inputGovernanceSettings) throws IOException {
        // -------------------------------------------------------
        // -------- VALIDATING THE CHOSEN BLUEPRINT VERSION ------
        // -------------------------------------------------------

        BlueprintVersionId bpvToCreate = GovernanceUtils.extractGoverningBlueprintVersion(inputGovernanceSettings);

        // A null result skips both the existence and status checks. Null is still rejected later
        // for settings whose action is GOVERN.
        if (bpvToCreate != null) {
            EnrichedBlueprintVersion governingEnrichedBlueprintVersion = blueprintsDataService.getBlueprintVersionOrNull(bpvToCreate);
            if (governingEnrichedBlueprintVersion == null) {
                throw new ValidationException("Cannot govern with a non-existing blueprint version: " + bpvToCreate.blueprintId + ", " + bpvToCreate.versionId);
            }

            // Only ACTIVE versions may govern, and any other status of an existing version is
            // rejected.
            if (governingEnrichedBlueprintVersion.blueprintVersionTrace.status != BlueprintVersionStatus.ACTIVE) {
                throw new ValidationException("Cannot govern with a non-active blueprint version: " + governingEnrichedBlueprintVersion.blueprintVersion.id.blueprintId + ", " + governingEnrichedBlueprintVersion.blueprintVersion.id.versionId);
            }
        }

        // -------------------------------------------------------
        // -------- VALIDATING GOVERN CONSISTENCY WITH TARGET ---- 
        // -------------------------------------------------------
        String bpvSettingsMismatchErrorTemplate = "Invalid Govern Setting, received a %s while governing the artifact " + daltetraItemToGovern.artifact.id + " of type " + daltetraItemToGovern.artifact.blueprintVersionId;

        // The template has one %s slot, filled with a short description of the offending setting.
        // For example, "null BPV" gives "Invalid Govern Setting, received a null BPV while
        // governing the artifact", followed by the artifact id and its blueprint version id.
        inputGovernanceSettings.accept(new IInputGovernanceSettingsVisitor() {
            @Override
            public void visit(InputGovernanceSettings.ProjectSettings governanceSettings) {
                // Each visit first requires the target artifact's blueprint version to match the
                // kind the settings are for, here DALTETRA_PROJECT. Project settings sent for a
                // bundle artifact fail here.
                if (!DALTETRA_PROJECT.matchBlueprint(daltetraItemToGovern.artifact.blueprintVersionId)) {
                    throw new ValidationException(String.format(bpvSettingsMismatchErrorTemplate, "create project settings"));
                }

                // For GOVERN the blueprint version must be present and match GOVERN_PROJECT, while
                // other actions accept any value, including null.
                if (governanceSettings.action == AutoGovernanceEffectiveAction.GOVERN) {
                    if (governanceSettings.blueprintVersionId == null) {
                        throw new ValidationException(String.format(bpvSettingsMismatchErrorTemplate, "null BPV"));
                    }
                    if (!GOVERN_PROJECT.matchBlueprint(governanceSettings.blueprintVersionId)) {
                        // The mismatching blueprint version id goes into the message through its
                        // string form.
                        throw new ValidationException(String.format(bpvSettingsMismatchErrorTemplate, governanceSettings.blueprintVersionId));
                    }
                }

                String businessInitiativeArtifactId = governanceSettings.businessInitiativeArtifactId;
                // A null or blank id skips the lookup, so the initiative link is optional.
                if (StringUtils.isNotBlank(businessInitiativeArtifactId)) {
                    // The visit methods declare no checked exceptions, so the IOException from
                    // getArtifact is caught here and rethrown as a ValidationException that names
                    // both artifacts.
                    try {
                        EnrichedArtifact businessInitiativeEnrichedArtifact = artifactsDataService.getArtifact(businessInitiativeArtifactId);
                        // The initiative's blueprint id, not a blueprint version id, is matched
                        // against BUSINESS_INITIATIVE.
                        if (!BUSINESS_INITIATIVE.matchBlueprint(businessInitiativeEnrichedArtifact.blueprint.id)) {
                            throw new ValidationException(
                                "The artifactId `" +
                                    businessInitiativeArtifactId +
                                    "` given for the Daltetra Govern Initiative doesn't reference a Daltetra Govern Initiative but a " +
                                    businessInitiativeEnrichedArtifact.blueprint.id
                            );
                        }
                    } catch (IOException e) {
                        throw new ValidationException("Can't access referenced business initiative " + businessInitiativeArtifactId + " when governing " + daltetraItemToGovern.artifact.id);
                    }
                }
            }

            @Override
            public void visit(InputGovernanceSettings.ExistingProjectSettings governanceSettings) {
                if (!DALTETRA_PROJECT.matchBlueprint(daltetraItemToGovern.artifact.blueprintVersionId)) {
                    throw new ValidationException(String.format(bpvSettingsMismatchErrorTemplate, "existing project settings"));
                }

                // This uses the same catch pattern as the initiative lookup. Unlike the other
                // checks, the referenced artifact's blueprint id is compared as an exact string
                // with GOVERN_PROJECT.blueprintId, not through matchBlueprint.
                try {
                    EnrichedArtifact governProjectArtifact = artifactsDataService.getArtifact(governanceSettings.artifactId);
                    if (!StringUtils.equals(governProjectArtifact.blueprint.id, GOVERN_PROJECT.blueprintId)) {
                        throw new ValidationException(
                            "The artifactId `" + governanceSettings.artifactId + "`" +
                                " given for the Daltetra Govern Project doesn't reference a Daltetra Govern Project but a " +
                                governProjectArtifact.blueprint.id);
                    }
                } catch (IOException e) {
                    throw new ValidationException("Can't access referenced project " + governanceSettings.artifactId + " when governing " + daltetraItemToGovern.artifact.id);
                }
            }

            @Override
            public void visit(InputGovernanceSettings.BundleSettings governanceSettings) {
                // The bundle, model and model version visits repeat the project pattern, each with
                // its own pair of constants: DALTETRA_BUNDLE with GOVERN_BUNDLE,
                // DALTETRA_SAVED_MODEL with GOVERN_MODEL, and DALTETRA_SAVED_MODEL_VERSION with
                // GOVERN_MODEL_VERSION.
                if (!DALTETRA_BUNDLE.matchBlueprint(daltetraItemToGovern.artifact.blueprintVersionId)) {
                    throw new ValidationException(String.format(bpvSettingsMismatchErrorTemplate, "bundle settings"));
                }

                if (governanceSettings.action == AutoGovernanceEffectiveAction.GOVERN) {
                    if (governanceSettings.blueprintVersionId == null) {
                        throw new ValidationException(String.format(bpvSettingsMismatchErrorTemplate, "null BPV"));
                    }
                    if (!GOVERN_BUNDLE.matchBlueprint(governanceSettings.blueprintVersionId)) {
                        throw new ValidationException(String.format(bpvSettingsMismatchErrorTemplate, governanceSettings.blueprintVersionId));
                    }
                }
            }

            @Override
            public void visit(InputGovernanceSettings.ModelSettings governanceSettings) {
                if (!DALTETRA_SAVED_MODEL.matchBlueprint(daltetraItemToGovern.artifact.blueprintVersionId)) {
                    throw new ValidationException(String.format(bpvSettingsMismatchErrorTemplate, "model settings"));
                }

                if (governanceSettings.action == AutoGovernanceEffectiveAction.GOVERN) {
                    if (governanceSettings.blueprintVersionId == null) {
                        throw new ValidationException(String.format(bpvSettingsMismatchErrorTemplate, "null BPV"));
                    }
                    if (!GOVERN_MODEL.matchBlueprint(governanceSettings.blueprintVersionId)) {
                        throw new ValidationException(String.format(bpvSettingsMismatchErrorTemplate, governanceSettings.blueprintVersionId));
                    }
                }            }

            @Override
            public void visit(InputGovernanceSettings.ModelVersionSettings governanceSettings) {
                if (!DALTETRA_SAVED_MODEL_VERSION.matchBlueprint(daltetraItemToGovern.artifact.blueprintVersionId)) {
                    throw new ValidationException(String.format(bpvSettingsMismatchErrorTemplate, "model version settings"));
                }

                if (governanceSettings.action == AutoGovernanceEffectiveAction.GOVERN) {
                    if (governanceSettings.blueprintVersionId == null) {
                        throw new ValidationException(String.format(bpvSettingsMismatchErrorTemplate, "null BPV"));
                    }
                    if (!GOVERN_MODEL_VERSION.matchBlueprint(governanceSettings.blueprintVersionId)) {
                        throw new ValidationException(String.format(bpvSettingsMismatchErrorTemplate, governanceSettings.blueprintVersionId));
                    }
                }
            }
        });
    }
}
