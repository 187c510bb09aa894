/*
 * Applies one governance decision to a single item and reports the outcome as a GovernanceResult.
 * It first loads the item, then a snapshot of its ancestors and referenced children, each paired
 * with the artifact named by its governed_by field. All later checks read this snapshot, which is
 * taken before any write. After validation, a hidden ancestor forces the item hidden. Otherwise
 * any auto-governance config in the input is stored, and the requested action then does nothing,
 * hides the item, or governs it. Governing reuses or creates a governing artifact, links the item
 * to it, and relinks the children's governing artifacts.
 */
package com.daltetra.gh.core.services.governance;

import static com.daltetra.gh.core.models.governance.AutoGovernanceEffectiveAction.DO_NOTHING;
import static com.daltetra.gh.core.models.governance.AutoGovernanceEffectiveAction.GOVERN;
import static com.daltetra.gh.core.models.governance.AutoGovernanceEffectiveAction.HIDE;
import static com.daltetra.gh.core.models.governance.GovernanceResult.GovernanceResultStatusReason.ALREADY_GOVERNED;
import static com.daltetra.gh.core.models.governance.GovernanceResult.GovernanceResultStatusReason.ALREADY_HIDDEN;
import static com.daltetra.gh.core.models.governance.GovernanceResult.GovernanceResultStatusReason.AS_STATED;
import static com.daltetra.gh.core.models.governance.GovernanceResult.GovernanceResultStatusReason.LICENSE_RESTRICTION;
import static com.daltetra.gh.core.models.governance.GovernanceResult.GovernanceResultStatusReason.PARENT_HIDDEN;
import static com.daltetra.gh.core.models.governance.GovernanceResult.GovernanceResultStatusReason.PARENT_NOT_GOVERNED;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.StoredReferenceFieldDefinition;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.AutoGovernanceEffectiveAction;
import com.daltetra.gh.core.models.governance.GovernanceResult;
import com.daltetra.gh.core.models.governance.IGovernanceSettingsValidationService;
import com.daltetra.gh.core.models.governance.InputGovernanceSettings;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.artifacts.migrator.IArtifactFixStrategy;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.governance.config.IAutoGovernanceConfigurationDataService;
import com.daltetra.gh.core.services.governance.hide.IGovernanceHideService;
import com.daltetra.gh.core.services.governance.utils.GovernanceUtils;
import com.daltetra.gh.core.services.system.ISystemArtifactService;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.services.validation.IAutomaticConfigurationValidationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GovernanceExecutorService implements IGovernanceExecutorService {
    protected static final DKULogger logger = DKULogger.getLogger("gh.services.governance-service");

    @Autowired
    private ISystemArtifactService systemArtifactService;
    @Autowired
    private IArtifactsDataService artifactsDataService;
    @Autowired
    private IArtifactFixStrategy artifactFixStrategy;
    @Autowired
    private IBlueprintsDataService blueprintsDataService;
    @Autowired
    private IGovernanceSettingsValidationService governanceSettingsValidationService;
    @Autowired
    private IAutomaticConfigurationValidationService automaticConfigurationValidationService;
    @Autowired
    private IAutoGovernanceConfigurationDataService autoGovernanceConfigurationDataService;
    @Autowired
    private IGovernanceHideService governanceHideService;

    /**
     * Applies one governance decision to a Daltetra item and returns what was done. The checks run
     * in a fixed order, and each early return leaves the item as it was. The first check is for a
     * hidden parent, which wins over everything, including the requested action. A stored config
     * update happens before the action is read, so it is kept even when the action then does
     * nothing.
     */
    @Override
    @GHMandatoryTransaction
    public GovernanceResult applyGovernanceSettingsToArtifact(String daltetraItemToGovernArtifactId, InputGovernanceSettings inputGovernanceSettings, boolean isAdvancedLicense) throws IOException {
        EnrichedArtifact daltetraItemToGovernEnrichedArtifact = artifactsDataService.getArtifact(daltetraItemToGovernArtifactId);
        // This is the same object held by the enriched artifact, so the governed_by put below
        // changes the loaded enriched artifact too.
        Artifact daltetraItemToGovernArtifact = daltetraItemToGovernEnrichedArtifact.artifact;

        // Validation:
        // Ensure governance settings are valid and applicable
        governanceSettingsValidationService.validateInputSettings(daltetraItemToGovernEnrichedArtifact, inputGovernanceSettings);

        // Fetching current, parents and children items information
        GovernanceArtifactDependencies artifactDependencies = getArtifactParentDependenciesForGovernance(daltetraItemToGovernEnrichedArtifact);

        // If any of the item's parents is hidden, we hide it
        if (artifactDependencies.parents.stream().anyMatch(parent -> GovernanceUtils.isHidden(parent.daltetraItem.artifact))) {
            // This check runs before the config upsert, so any config carried by the input is not
            // stored when a parent is hidden.
            logger.infoV("Hiding artifact of ID: %s because parents are hidden", daltetraItemToGovernArtifact.id);
            governanceHideService.systemSetArtifactVisibility(daltetraItemToGovernEnrichedArtifact, true);
            return GovernanceResult.buildHidden(daltetraItemToGovernArtifact.id, PARENT_HIDDEN);
        }

        // Applying config update
        ArtifactAutoGovernanceConfiguration configToUpdate = GovernanceUtils.extractArtifactAutoGovernanceConfigurationToUpdate(inputGovernanceSettings);
        // A null result means the input carries no config to store. Otherwise it is validated and
        // then upserted before the action is read, so a DO_NOTHING request can still change stored
        // config.
        if (configToUpdate != null) {
            automaticConfigurationValidationService.validateArtifactAutoGovernanceConfiguration(configToUpdate, true);
            autoGovernanceConfigurationDataService.upsertDSSArtifactAutoGovernConfiguration(configToUpdate);
        }

        // A value outside the three handled actions reaches the ValidationException at the end of
        // the method.
        AutoGovernanceEffectiveAction action = GovernanceUtils.extractAction(inputGovernanceSettings);

        // If user requested to do nothing, we exit
        if (action == DO_NOTHING) {
            return GovernanceResult.buildNothing(daltetraItemToGovernArtifact.id, AS_STATED);
        }
        // Hiding the item, unless it is already governed or hidden
        else if (action == HIDE) {
            // The governed check comes before the hidden check, so this branch never hides an item
            // that already has a governing artifact, even when the item is visible.
            if (artifactDependencies.current.governItem != null) {
                logger.infoV("Artifact of ID: %s is already governed", daltetraItemToGovernArtifact.id);
                return GovernanceResult.buildNothing(daltetraItemToGovernArtifact.id, ALREADY_GOVERNED);
            }

            if (GovernanceUtils.isHidden(daltetraItemToGovernArtifact)) {
                logger.infoV("Artifact of ID: %s is already hidden", daltetraItemToGovernArtifact.id);
                return GovernanceResult.buildNothing(daltetraItemToGovernArtifact.id, ALREADY_HIDDEN);
            }

            // The true flag is the same one used for the hidden-parent case above.
            governanceHideService.systemSetArtifactVisibility(daltetraItemToGovernEnrichedArtifact, true);
            return GovernanceResult.buildHidden(daltetraItemToGovernArtifact.id, AS_STATED);
        } else if (action == GOVERN) {
            // Checking if the item to govern is already governed
            if (artifactDependencies.current.governItem != null) {
                // This uses the governItem resolved from governed_by in the snapshot, so a
                // governed_by value that is not a string counts as not governed here.
                logger.infoV("Artifact of ID: %s is already governed", daltetraItemToGovernArtifact.id);
                return GovernanceResult.buildNothing(daltetraItemToGovernArtifact.id, ALREADY_GOVERNED);
            }

            // If any of the item's parents is not governed, then it should be ignored.
            if (artifactDependencies.parents.stream().anyMatch(parent -> !GovernanceUtils.isGoverned(parent.daltetraItem.artifact))) {
                logger.infoV("Artifact of ID: %s has an ungoverned parent", daltetraItemToGovernArtifact.id);
                return GovernanceResult.buildNothing(daltetraItemToGovernArtifact.id, PARENT_NOT_GOVERNED);
            }

            // Checking if the item to govern requires a Advanced license
            if (!isAdvancedLicense && !GovernanceUtils.artifactIsGovernableWithAdvancedLicense(daltetraItemToGovernArtifact)) {
                logger.infoV("Skip governing artifact of ID: %s due to license restriction", daltetraItemToGovernArtifact.id);
                return GovernanceResult.buildNothing(daltetraItemToGovernArtifact.id, LICENSE_RESTRICTION);
            }

            // If item to govern was previously hidden, we show it again
            if (GovernanceUtils.isHidden(daltetraItemToGovernArtifact)) {
                // A hidden item gets its own visibility reset. Otherwise only the children
                // visibility call is made, with the same false flag.
                governanceHideService.systemSetArtifactVisibility(daltetraItemToGovernEnrichedArtifact, false);
            } else {
                governanceHideService.systemSetChildrenVisibility(daltetraItemToGovernEnrichedArtifact, false);
            }

            // Each of the two branches below assigns this exactly once. After that it is
            // reassigned only when the fix strategy reports a change.
            EnrichedArtifact governEnrichedArtifact;

            // If user chose an existing project to govern the current item, we use it as the governing artifact.
            if (SystemProvidedConstants.DALTETRA_PROJECT.matchBlueprint(daltetraItemToGovernArtifact.blueprintVersionId) && inputGovernanceSettings instanceof InputGovernanceSettings.ExistingProjectSettings existingProjectSettings) {
                // In this case, the artifact ID is given by the user.
                governEnrichedArtifact = artifactsDataService.getArtifact(existingProjectSettings.artifactId);
            } else {
                // Else we create the governing artifact from the input.
                BlueprintVersionId governBlueprintVersionId = GovernanceUtils.extractGoverningBlueprintVersion(inputGovernanceSettings);
                // A null blueprint version ends the call with a ValidationException. By this
                // point, visibility changes and any config upsert have already been issued.
                if (governBlueprintVersionId == null) {
                    throw new ValidationException("No blueprint version to use for creation when governing using an existing project for item with id `" + daltetraItemToGovernArtifact.id + "`");
                }
                // A prefilled artifact keeps its own fields, but its blueprint version and name
                // are always replaced. For example, a prefilled artifact named "Draft" that
                // governs an item named "Sales" is created as "Sales".
                Artifact prefilledArtifact = GovernanceUtils.extractPrefilledGovernArtifact(inputGovernanceSettings);
                Artifact artifact = prefilledArtifact != null ? prefilledArtifact : new Artifact();
                artifact.blueprintVersionId = governBlueprintVersionId;
                artifact.name = daltetraItemToGovernArtifact.name;

                // Special handling for project-like settings
                if (SystemProvidedConstants.GOVERN_PROJECT.matchBlueprint(governBlueprintVersionId) && inputGovernanceSettings instanceof InputGovernanceSettings.ProjectSettings createProjectSettings) {
                    String businessInitiativeArtifactId = createProjectSettings.businessInitiativeArtifactId;
                    // A blank or null initiative ID skips the blueprint lookup entirely, and no
                    // business_initiative field is set.
                    if (StringUtils.isNotBlank(businessInitiativeArtifactId)) {
                        // Verifying selected BPV for Govern project supports business initiatives field
                        // If not, ignoring it.
                        EnrichedBlueprintVersion projectBPV = blueprintsDataService.getBlueprintVersion(createProjectSettings.blueprintVersionId);
                        FieldDefinition fieldDef = projectBPV.blueprintVersion.fieldDefinitions.get("business_initiative");
                        // Every condition must hold before the field is written: present,
                        // REFERENCE type, STORE source, a stored-reference definition, and
                        // BUSINESS_INITIATIVE listed in its allowed blueprints.
                        if (fieldDef != null && fieldDef.fieldType == FieldType.REFERENCE && fieldDef.sourceType == SourceType.STORE
                                && fieldDef instanceof StoredReferenceFieldDefinition && ((StoredReferenceFieldDefinition) fieldDef).allowedBlueprints.contains(SystemProvidedConstants.BUSINESS_INITIATIVE.blueprintId)) {
                            // If the business initiative field is a list, we puts the value in a list. Otherwise we put the raw ID
                            artifact.fields.put("business_initiative", fieldDef.listConfig != null ? Lists.newArrayList(businessInitiativeArtifactId) : businessInitiativeArtifactId);
                        } else {
                            // The governing artifact is still created, just without the
                            // business_initiative field.
                            logger.warnV("Ignoring selected parent business initiative because selected blueprint version for Govern Project has an invalid field: %s, %s",
                                    projectBPV.blueprintVersion.id, "business_initiative");
                        }
                    }
                } else {
                    // Only the first ancestor in the snapshot is used, and only when it has a
                    // governing artifact. Blueprints other than the four matched below get no
                    // parent link.
                    artifactDependencies.parents.stream().findFirst().map(p -> p.governItem).map(ea -> ea.artifact.id).ifPresent(governParentId -> {
                        // The governing artifact of the immediate parent is referenced by the new governing artifact,
                        // even if this parent is not a DSS Project.

                        // If the govern blueprint version chosen uses `govern_project`, we put it there.
                        if (SystemProvidedConstants.GOVERN_DATASET.matchBlueprint(governBlueprintVersionId)) {
                            artifact.fields.put("govern_project", governParentId);
                        } else if (SystemProvidedConstants.GOVERN_BUNDLE.matchBlueprint(governBlueprintVersionId)) {
                            artifact.fields.put("govern_project", governParentId);
                        } else if (SystemProvidedConstants.GOVERN_MODEL.matchBlueprint(governBlueprintVersionId)) {
                            artifact.fields.put("govern_project", governParentId);
                        } else if (SystemProvidedConstants.GOVERN_MODEL_VERSION.matchBlueprint(governBlueprintVersionId)) {
                            artifact.fields.put("govern_model", governParentId);
                        }
                    });
                }

                // A true result from fixArtifact means the freshly created artifact was changed
                // and must be saved again. The reassignment keeps the saved version for the links
                // made below.
                governEnrichedArtifact = systemArtifactService.createSystemArtifact(governBlueprintVersionId, artifact);
                if (artifactFixStrategy.fixArtifact(governEnrichedArtifact)) {
                    governEnrichedArtifact = systemArtifactService.updateSystemArtifact(governEnrichedArtifact.artifact);
                }
            }

            // We fill the `governed_by` of the item to govern

            logger.infoV("Governing artifact of ID: %s", daltetraItemToGovernArtifact.id);
            // The link is stored on the Daltetra item, not on the governing artifact. The local
            // variable is replaced by the saved artifact, so the returned ID comes from the
            // persisted version.
            daltetraItemToGovernArtifact.fields.put("governed_by", governEnrichedArtifact.artifact.id);
            daltetraItemToGovernArtifact = systemArtifactService.updateSystemArtifact(daltetraItemToGovernArtifact).artifact;

            // Making the existing governing artifacts of the children point to the new governing artifact.
            String governArtifactId = governEnrichedArtifact.artifact.id;
            // Children come from the snapshot taken before the item was linked. Those without a
            // governing artifact are filtered out by the null check.
            for (EnrichedArtifact governChildAlreadyExisting : artifactDependencies.children.stream().map(a -> a.governItem).filter(Objects::nonNull).toList()) {
                BlueprintVersionId childBPVID = governChildAlreadyExisting.artifact.blueprintVersionId;
                // Only bundle, model and model-version governing artifacts are relinked. Children
                // governed by any other blueprint keep their existing fields.
                if (SystemProvidedConstants.GOVERN_BUNDLE.matchBlueprint(childBPVID)) {
                    systemArtifactService.updateSystemArtifact(governChildAlreadyExisting.artifact.id, ea -> {
                        ea.fields.put("govern_project", governArtifactId);
                    });
                } else if (SystemProvidedConstants.GOVERN_MODEL.matchBlueprint(childBPVID)) {
                    systemArtifactService.updateSystemArtifact(governChildAlreadyExisting.artifact.id, ea -> {
                        ea.fields.put("govern_project", governArtifactId);
                    });
                } else if (SystemProvidedConstants.GOVERN_MODEL_VERSION.matchBlueprint(childBPVID)) {
                    systemArtifactService.updateSystemArtifact(governChildAlreadyExisting.artifact.id, ea -> {
                        ea.fields.put("govern_model", governArtifactId);
                    });
                }
            }

            // The ID comes from the artifact returned by the save above.
            return GovernanceResult.buildGoverned(daltetraItemToGovernArtifact.id, governEnrichedArtifact.artifact.id);
        }

        // Reached only when the action matched none of DO_NOTHING, HIDE or GOVERN.
        throw new ValidationException("Unexpected action " + action);
    }

    /**
     * Makes one data-service lookup for the item's ancestry, one for each referenced child, and
     * one more for each string governed_by value found.
     */
    private GovernanceArtifactDependencies getArtifactParentDependenciesForGovernance(EnrichedArtifact daltetraItemToGovernArtifact) throws IOException {
        GovernanceArtifactDependencies artifactDependencies = new GovernanceArtifactDependencies();

        // getGovernArtifact returns null when there is no string governed_by value, so
        // current.governItem is null for an item that is not governed.
        artifactDependencies.current = DaltetraGovernPair.of(daltetraItemToGovernArtifact, getGovernArtifact(daltetraItemToGovernArtifact));
        List<EnrichedArtifact> parents = artifactsDataService.getArtifactAndAncestry(daltetraItemToGovernArtifact.artifact.id);
        // The first entry of the ancestry list is dropped, so parents must come back with the item
        // itself at index 0. An empty list makes remove(0) throw IndexOutOfBoundsException.
        parents.remove(0);

        // The parents list keeps the ancestry order. The governing step relies on this order,
        // because it reads only the first entry.
        for (EnrichedArtifact parent : parents) {
            artifactDependencies.parents.add(DaltetraGovernPair.of(parent, getGovernArtifact(parent)));
        }

        // Each child ID is loaded separately, and a failed lookup propagates as the method's
        // IOException.
        for (String referencedChildArtifactId : GovernanceUtils.getDaltetraItemChildrenIds(daltetraItemToGovernArtifact.artifact)) {
            EnrichedArtifact daltetraItem = artifactsDataService.getArtifact(referencedChildArtifactId);
            artifactDependencies.children.add(DaltetraGovernPair.of(daltetraItem, getGovernArtifact(daltetraItem)));
        }

        return artifactDependencies;
    }

    private EnrichedArtifact getGovernArtifact(EnrichedArtifact daltetraItem) throws IOException {
        // Only a String value counts. An absent field, or a value of any other type such as a
        // list, yields an empty Optional and a null result.
        Optional<String> governId = Optional.ofNullable(daltetraItem.artifact.fields.get("governed_by")).filter(String.class::isInstance).map(String.class::cast);
        if (governId.isPresent()) {
            // The lookup is done by ID alone, with no check of the fetched artifact's blueprint.
            return artifactsDataService.getArtifact(governId.get());
        }
        return null;
    }

    /**
     * Holds the snapshot built once per call. current is set by the builder, and the two lists
     * start empty so that items with no ancestors or children still give usable lists.
     */
    private static class GovernanceArtifactDependencies {
        public DaltetraGovernPair current;
        public List<DaltetraGovernPair> parents = new ArrayList<>();
        public List<DaltetraGovernPair> children = new ArrayList<>();
    }

    /**
     * governItem is null when the Daltetra item has no string governed_by value.
     */
    private static class DaltetraGovernPair {
        public EnrichedArtifact daltetraItem;
        @Nullable
        public EnrichedArtifact governItem;

        /**
         * Only stores the two references, so a pair may carry a null governItem, which callers
         * check before use.
         */
        public static DaltetraGovernPair of(EnrichedArtifact daltetraItem, @Nullable EnrichedArtifact governItem) {
            DaltetraGovernPair p = new DaltetraGovernPair();
            p.daltetraItem = daltetraItem;
            p.governItem = governItem;
            return p;
        }
    }
}
