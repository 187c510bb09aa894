/*
 * Governs source-side project items (project, bundle, saved model, saved model version) by linking
 * each to an existing governing artifact or creating one, then wiring reference fields in both
 * directions. `internalGovernArtifact` picks the blueprint version through
 * `getGoverningBlueprintVersionForNewArtifact`, creates and optionally fixes the artifact, records
 * it in the governing container, and writes a `governed_by` backlink on the source item. For
 * projects and models it then patches child references and recurses through
 * `governChildArtifacts`, which calls back into `internalGovernArtifact`. Both containers are
 * shared mutable state across the whole recursion, so later steps see what earlier ones created.
 * `dssProjectToGovernProjectContainer` can build the governing container from the source container
 * by following each `governed_by` link.
 */
package com.daltetra.gh.core.services.governance;

import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;
import com.daltetra.gh.core.services.governance.utils.GovernanceUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.StepDefinition;
import com.daltetra.gh.core.models.dss.DSSArtifactContainer;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;
import com.daltetra.gh.core.models.dss.GovernProjectArtifactsContainer;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.StoredReferenceFieldDefinition;
import com.daltetra.gh.core.models.governance.ManualGovernanceSettings;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.artifacts.migrator.IArtifactFixStrategy;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.dss.search_artifacts.DSSIntegrationUtils;
import com.daltetra.gh.core.services.subscriptions.ISubscriptionsService;
import com.daltetra.gh.core.services.system.ISystemArtifactService;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.utils.FunctionUtils;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds the governing logic used by subclasses; every collaborator is field-injected by Spring, so
 * instances only work once the container has wired them.
 */
public class AbstractGovernanceService {
    /**
     * Static and shared by every instance and subclass, so all governance messages go to the same
     * named logger.
     */
    protected final static DKULogger logger = DKULogger.getLogger("gh.services.governance-service");

    @Autowired
    private ISystemArtifactService systemArtifactService;

    @Autowired
    private IArtifactsDataService artifactsDataService;

    @Autowired
    private IArtifactFixStrategy artifactFixStrategy;

    @Autowired
    private IBlueprintsDataService blueprintsDataService;

    @Autowired
    private ISubscriptionsService subscriptionsService;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    /*
     * Governs the given Daltetra item: links it to an existing Govern artifact or creates a new one,
     * then recursively governs its parents and, depending on the settings, its children.
     */
    protected void internalGovernArtifact(
            DSSProjectArtifactsContainer dssArtifacts,
            GovernProjectArtifactsContainer governArtifacts,
            Artifact daltetraItemToGovernArtifact,
            @Nonnull ManualGovernanceSettings manualGovernanceSettings,
            @Nullable AuthCtx authCtx
    ) throws IOException {
        // Not final because the branch that creates a new artifact may replace it with the
        // re-saved copy after the fix strategy runs.
        EnrichedArtifact governEnrichedArtifact;
        final BlueprintVersionId governBlueprintVersionId;
        // Only a project item with settings that point at an existing artifact takes this path; it
        // reuses that artifact and skips creation, parent wiring and the already-governed check
        // further down.
        if (
                SystemProvidedConstants.DALTETRA_PROJECT.matchBlueprint(daltetraItemToGovernArtifact.blueprintVersionId)
                        && manualGovernanceSettings.projectSettings instanceof ManualGovernanceSettings.ExistingProjectSettings
        ) {
            // Loads the artifact chosen in the settings by id; its blueprint version then drives
            // the project-specific child handling after the backlink is written.
            final EnrichedArtifact enrichedArtifact = artifactsDataService.getArtifact(((ManualGovernanceSettings.ExistingProjectSettings) manualGovernanceSettings.projectSettings).artifactId);
            governEnrichedArtifact = enrichedArtifact;
            governBlueprintVersionId = enrichedArtifact.blueprintVersion.id;
        } else {
            // Find the BPV to use to govern the artifact.
            // The default behaviour is to use the default BPV, except if we have manual governance settings which explicitly indicates another BPV to use.
            // Entity does not exist yet, create it!
            governBlueprintVersionId = getGoverningBlueprintVersionForNewArtifact(daltetraItemToGovernArtifact, manualGovernanceSettings);

            // Starts a bare artifact that is filled in step by step below and only saved once
            // every reference field has been set.
            final Artifact artifact = new Artifact();
            artifact.blueprintVersionId = governBlueprintVersionId;
            // - set the artifact's name as the DKU item's name
            artifact.name = daltetraItemToGovernArtifact.name;

            // Set the relationship to parent entity
            if (SystemProvidedConstants.GOVERN_PROJECT.matchBlueprint(governBlueprintVersionId)) {
                // A parent business initiative is only considered when the settings ask for a new
                // project; with null or existing-project settings the field stays unset.
                if (manualGovernanceSettings.projectSettings instanceof ManualGovernanceSettings.CreateProjectSettings) {
                    // - set the parent business initiative if it's provided in manual governance settings
                    final String businessInitiativeArtifactId = ((ManualGovernanceSettings.CreateProjectSettings) manualGovernanceSettings.projectSettings).businessInitiativeArtifactId;
                    // A blank id means no parent was chosen, so the blueprint version is not even
                    // loaded.
                    if (StringUtils.isNotBlank(businessInitiativeArtifactId)) {
                        // Check that the chosen BPV supports a business initiative field
                        final BlueprintVersionId projectBPVId = BlueprintVersionId.build(SystemProvidedConstants.GOVERN_PROJECT.blueprintId, ((ManualGovernanceSettings.CreateProjectSettings) manualGovernanceSettings.projectSettings).versionId);
                        // Built from the same versionId as the one chosen for creation, so the
                        // check below inspects the field definitions of the blueprint version that
                        // the new artifact will use.
                        EnrichedBlueprintVersion projectBPV = blueprintsDataService.getBlueprintVersion(projectBPVId);
                        FieldDefinition fieldDef = projectBPV.blueprintVersion.fieldDefinitions.get("business_initiative");
                        // All five checks must pass: the field exists, is a stored reference, and
                        // allows business initiatives; when the field has a list configuration the
                        // id is wrapped, so "abc" is stored as ["abc"], otherwise as the bare
                        // string.
                        if (fieldDef != null
                                && fieldDef.fieldType == FieldType.REFERENCE
                                && fieldDef.sourceType == SourceType.STORE
                                && fieldDef instanceof StoredReferenceFieldDefinition
                                && ((StoredReferenceFieldDefinition) fieldDef).allowedBlueprints.contains(SystemProvidedConstants.BUSINESS_INITIATIVE.blueprintId)
                        ) {
                            // Set the body if and only if the chosen BPV supports a field
                            artifact.fields.put("business_initiative", fieldDef.listConfig != null ? Lists.newArrayList(businessInitiativeArtifactId) : businessInitiativeArtifactId);
                        } else {
                            // A failed check only logs and continues; the project is still
                            // created, just without the parent link.
                            logger.warnV(
                                    "Ignoring selected parent business initiative because selected blueprint version for Govern Project has an invalid field: %s, %s",
                                    projectBPVId, "business_initiative"
                            );
                        }
                    }
                }
            } else {
                // For non-project items with any project settings, the source project is governed
                // first so there is a governing project to point at; that call governs the project
                // and writes its backlink, so this check is false on any later entry.
                if (manualGovernanceSettings.projectSettings != null) {
                    // Ensure the Governing Project is already governed, we will then append the `children` to the Govern Project
                    // The recursion stops once the project is governed
                    final Artifact project = dssArtifacts.getDSSProject().artifact;
                    // The project's backlink is read from the source container, which is refreshed
                    // after each governance, so a project governed earlier in this run is not
                    // governed twice.
                    if (!DSSIntegrationUtils.isGoverned(project)) {
                        internalGovernArtifact(dssArtifacts, governArtifacts, dssArtifacts.getDSSProject().artifact, manualGovernanceSettings, authCtx);
                    }
                }
                // Holds a value when the project was already governed before this call, or when
                // the recursive call above filled it in.
                if (governArtifacts.governProject != null) {
                    // Datasets, bundles and models all receive the same `govern_project`
                    // reference; model versions do not, and are linked to their governing model
                    // instead.
                    if (SystemProvidedConstants.GOVERN_DATASET.matchBlueprint(governBlueprintVersionId)) {
                        artifact.fields.put("govern_project", governArtifacts.governProject.id);
                    } else if (SystemProvidedConstants.GOVERN_BUNDLE.matchBlueprint(governBlueprintVersionId)) {
                        artifact.fields.put("govern_project", governArtifacts.governProject.id);
                    } else if (SystemProvidedConstants.GOVERN_MODEL.matchBlueprint(governBlueprintVersionId)) {
                        artifact.fields.put("govern_project", governArtifacts.governProject.id);
                    }
                }
                // A model version is linked to the governing artifact of its parent saved model,
                // found through the `daltetra_saved_model` id it carries.
                if (SystemProvidedConstants.GOVERN_MODEL_VERSION.matchBlueprint(governBlueprintVersionId)) {
                    final String daltetraSavedModelArtifactId = (String) daltetraItemToGovernArtifact.fields.get("daltetra_saved_model");
                    // A null or unknown parent id yields an empty Optional, in which case no
                    // parent is governed and no `govern_model` field is set.
                    final Optional<Artifact> dssSavedModel = findArtifactInList(
                            daltetraSavedModelArtifactId,
                            dssArtifacts.getDSSSavedModels().values().stream().map(DSSArtifactContainer::getArtifact).collect(Collectors.toList())
                    );
                    // Govern the Saved Model first
                    // The recursion stops once the saved model is governed
                    if (manualGovernanceSettings.modelSettings != null) {
                        // The parent saved model is governed first only when model settings are
                        // present; without them an ungoverned parent leaves the version without a
                        // model link.
                        if (dssSavedModel.isPresent() && !DSSIntegrationUtils.isGoverned(dssSavedModel.get())) {
                            internalGovernArtifact(dssArtifacts, governArtifacts, dssSavedModel.get(), manualGovernanceSettings, authCtx);
                        }
                    }
                    // Set the government relationship
                    final Optional<String> governModelId = dssSavedModel
                            .map(savedModel -> (String) savedModel.fields.get("governed_by"))
                            .flatMap(modelId -> findArtifactInList(modelId, governArtifacts.governModels))
                            .map(governModel -> governModel.id);
                    // The link is set only when the parent has a `governed_by` id and that id is
                    // present in `governModels`; otherwise the field is simply left out.
                    governModelId.ifPresent(modelId -> artifact.fields.put("govern_model", modelId));
                }
            }

            // The recursive governance above may already have reached this very item, for example
            // when governing the project also governed its children, so the source container is
            // consulted again before creating a duplicate.
            DSSArtifactContainer dkuArtifact = DSSIntegrationUtils.getDSSContainerFromDSSArtifact(daltetraItemToGovernArtifact, dssArtifacts);
            // Returns before creating anything, and before the subscription or backlink, because
            // the earlier recursive call already did both for this item.
            if (DSSIntegrationUtils.isGoverned(dkuArtifact.artifact)) {
                // We already governed this item, e.g. during the recursive governance of its parents above
                return;
            }

            // New artifacts start on the first step of the blueprint version's workflow; with a
            // null or empty step list the status step is left unset.
            final EnrichedBlueprintVersion itemBPV = blueprintsDataService.getBlueprintVersion(governBlueprintVersionId);
            final List<StepDefinition> stepDefinitions = itemBPV.blueprintVersion.workflowDefinition.stepDefinitions;
            if (CollectionUtils.isNotEmpty(stepDefinitions)) {
                artifact.status.stepId = itemBPV.blueprintVersion.workflowDefinition.stepDefinitions.get(0).id;
            }

            // This is the only place a governing artifact is created; everything set above is
            // persisted in this single call.
            governEnrichedArtifact = systemArtifactService.createSystemArtifact(governBlueprintVersionId, artifact);
            // A true result means the strategy changed the artifact in memory, so it is saved a
            // second time and the saved copy replaces the local one.
            if (artifactFixStrategy.fixArtifact(governEnrichedArtifact)) {
                // save again because the fix strategy has updated the artifact
                governEnrichedArtifact = systemArtifactService.updateSystemArtifact(governEnrichedArtifact.artifact);
            }
        }
        // Recording the artifact in the governing container lets child steps later in this run
        // find it, for example by reading `governProject` or searching `governModels`.
        DSSIntegrationUtils.addGovernArtifactToGovernContainer(governEnrichedArtifact, governArtifacts);

        // With a null auth context no user is subscribed, but governance itself proceeds the same
        // way.
        if (authCtx != null) {
            // subscribe current user as the governor
            subscriptionsService.automaticSubscribe(authCtx, governEnrichedArtifact.artifact.id);
        }

        // Logs the source item's id, not the id of the governing artifact.
        logger.infoV("Governing artifact of ID: %s", daltetraItemToGovernArtifact.id);

        // Set the governs backlink
        daltetraItemToGovernArtifact.fields.put("governed_by", governEnrichedArtifact.artifact.id);
        // The local variable is replaced with the saved copy, so the child lookups below read the
        // stored fields of the source item.
        daltetraItemToGovernArtifact = systemArtifactService.updateSystemArtifact(daltetraItemToGovernArtifact).artifact;
        // Putting the updated copy back into the source container makes later `isGoverned` checks
        // in the recursion see this backlink, which is what stops repeated governance.
        DSSIntegrationUtils.updateDSSArtifactInDSSContainer(daltetraItemToGovernArtifact, dssArtifacts);

        // Applies both to a newly created project and to an existing one selected in the settings.
        if (SystemProvidedConstants.GOVERN_PROJECT.matchBlueprint(governBlueprintVersionId)) {
            // Set children's govern_project relationships
            final String governArtifactId = governEnrichedArtifact.artifact.id;
            // Every dataset, model and bundle artifact already in the governing container is
            // re-pointed at this project, each in its own update call.
            batchUpdateArtifact(governArtifacts.governDatasets, a -> a.fields.put("govern_project", governArtifactId));
            batchUpdateArtifact(governArtifacts.governModels, a -> a.fields.put("govern_project", governArtifactId));
            batchUpdateArtifact(governArtifacts.governBundles, a -> a.fields.put("govern_project", governArtifactId));

            // If GP gets all its children bundles governed, recursively govern each bundle's sub-tree of the graph
            if (
                    manualGovernanceSettings.projectSettings != null
                            && manualGovernanceSettings.projectSettings.governChildrenBundles
                            && manualGovernanceSettings.bundleSettings != null
            ) {
                // Only pass the bundle settings down to the children bundles
                final ManualGovernanceSettings manualGovernanceSettingsForBundles = ManualGovernanceSettings.build(
                        null,
                        ManualGovernanceSettings.BundleSettings.build(manualGovernanceSettings.bundleSettings.versionId),
                        null,
                        null
                );
                // The stripped settings carry only bundle settings, so governed bundles skip the
                // project branch at the top and do not themselves govern saved models.
                governChildArtifacts(dssArtifacts, governArtifacts, daltetraItemToGovernArtifact, ChildrenGovernanceParameters.BUNDLE_DEFAULT_CHILDREN_GOV_PARAMS, manualGovernanceSettingsForBundles, authCtx);
            }

            // If GP gets all its children saved models governed, recursively govern each saved model's sub-tree of the graph
            if (
                    manualGovernanceSettings.projectSettings != null
                            && manualGovernanceSettings.projectSettings.governChildrenSavedModels
                            && manualGovernanceSettings.modelSettings != null
            ) {
                // Only pass the model and model version settings down to the children saved models
                final ManualGovernanceSettings manualGovernanceSettingsForModels = ManualGovernanceSettings.build(
                        null,
                        null,
                        ManualGovernanceSettings.ModelSettings.build(
                                manualGovernanceSettings.modelSettings.versionId,
                                manualGovernanceSettings.modelSettings.governChildrenSavedModelVersions
                        ),
                        manualGovernanceSettings.modelVersionSettings != null
                                ? ManualGovernanceSettings.ModelVersionSettings.build(manualGovernanceSettings.modelVersionSettings.versionId) : null
                );
                // Model settings keep their `governChildrenSavedModelVersions` flag, so a saved
                // model governed from here can in turn govern its versions, using the version
                // settings passed alongside.
                governChildArtifacts(dssArtifacts, governArtifacts, daltetraItemToGovernArtifact, ChildrenGovernanceParameters.MODEL_DEFAULT_CHILDREN_GOV_PARAMS, manualGovernanceSettingsForModels, authCtx);
            }
        }

        // A newly governed model must adopt versions that were governed before it existed; their
        // `govern_model` field would otherwise stay empty or point elsewhere.
        if (SystemProvidedConstants.GOVERN_MODEL.matchBlueprint(governBlueprintVersionId)) {
            // Set the saved model versions govern_model
            final String governArtifactId = governEnrichedArtifact.artifact.id;
            // The saved model's own id is matched against each version's `daltetra_saved_model`
            // field to find its children.
            final String daltetraModelArtifactId = daltetraItemToGovernArtifact.id;
            // Only versions that are already governed are kept; ungoverned ones receive
            // `govern_model` when they are governed through the recursion below, which finds this
            // model in the container.
            final List<Artifact> dssSavedModelVersionChildren = dssArtifacts
                    .getDSSSavedModelVersions()
                    .values().stream()
                    .filter(
                            dkusmv -> Objects.equals(dkusmv.getArtifact().fields.get("daltetra_saved_model"), daltetraModelArtifactId)
                                    && DSSIntegrationUtils.isGoverned(dkusmv.getArtifact())
                    )
                    .map(DSSArtifactContainer::getArtifact)
                    .collect(Collectors.toList());
            // Each patch targets the version's governing artifact through its `governed_by` id,
            // not the source version itself.
            for (Artifact dssSavedModelVersionChild : dssSavedModelVersionChildren) {
                final String governModelVersionArtifactId = (String) dssSavedModelVersionChild.fields.get("governed_by");
                systemArtifactService.updateSystemArtifact(governModelVersionArtifactId, a -> a.fields.put("govern_model", governArtifactId));
            }

            // If GM gets all its children smv governed, recursively govern each smv's sub-tree of the graph
            if (
                    manualGovernanceSettings.modelSettings != null
                            && manualGovernanceSettings.modelSettings.governChildrenSavedModelVersions
                            && manualGovernanceSettings.modelVersionSettings != null
            ) {
                final ManualGovernanceSettings manualGovernanceSettingsForSavedModelVersions = ManualGovernanceSettings.build(
                        null,
                        null,
                        null,
                        ManualGovernanceSettings.ModelVersionSettings.build(manualGovernanceSettings.modelVersionSettings.versionId)
                );
                // Only the model version settings are passed down, so child versions get their
                // configured blueprint version and govern nothing further.
                governChildArtifacts(dssArtifacts, governArtifacts, daltetraItemToGovernArtifact, ChildrenGovernanceParameters.MODEL_VERSION_DEFAULT_CHILDREN_GOV_PARAMS, manualGovernanceSettingsForSavedModelVersions, authCtx);
            }
        }
    }

    /**
     * Returns the {@link BlueprintVersionId} (<BPId; v.Y>) which must be used to govern a given {@link Artifact}.
     * This ID is deduced from the blueprinVersionId of {@code daltetraItemToGovernArtifact} (ex: `daltetra-project`) and the {@link ManualGovernanceSettings}.
     *
     * @param daltetraItemToGovernArtifact The item we're governing (it's of a `Daltetra ...` BPV)
     * @param manualGovernanceSettings The user-chosen versions to govern the sub-graph of project/bundle/saved models
     * @return the blueprint version id of the governing artifact
     */
    private BlueprintVersionId getGoverningBlueprintVersionForNewArtifact(Artifact daltetraItemToGovernArtifact, ManualGovernanceSettings manualGovernanceSettings) {
        // The mapping is driven only by the source item's blueprint, with the settings just
        // choosing the version within the matching governing blueprint.
        final BlueprintVersionId daltetraItemBlueprintVersionId = daltetraItemToGovernArtifact.blueprintVersionId;
        final BlueprintVersionId governingBlueprintVersionId;
        // Each of the four branches uses the matching settings section when it is present,
        // building an id from that governing blueprint plus the chosen versionId, and otherwise
        // uses that blueprint's default version.
        if (SystemProvidedConstants.DALTETRA_PROJECT.matchBlueprint(daltetraItemBlueprintVersionId)) {
            // Existing-project settings never reach this method for a project item, because the
            // caller handles them separately; null settings fall through to the default version.
            if (manualGovernanceSettings.projectSettings instanceof ManualGovernanceSettings.CreateProjectSettings) {
                governingBlueprintVersionId = BlueprintVersionId.build(SystemProvidedConstants.GOVERN_PROJECT.blueprintId, ((ManualGovernanceSettings.CreateProjectSettings) manualGovernanceSettings.projectSettings).versionId);
            } else {
                governingBlueprintVersionId = SystemProvidedConstants.GOVERN_PROJECT.defaultBlueprintVersionId;
            }
        } else if (SystemProvidedConstants.DALTETRA_BUNDLE.matchBlueprint(daltetraItemBlueprintVersionId)) {
            // For example, a bundle item with bundle settings gets the bundle blueprint at the
            // settings' versionId; with null bundle settings it gets the bundle default.
            if (manualGovernanceSettings.bundleSettings != null) {
                governingBlueprintVersionId = BlueprintVersionId.build(SystemProvidedConstants.GOVERN_BUNDLE.blueprintId, manualGovernanceSettings.bundleSettings.versionId);
            } else {
                governingBlueprintVersionId = SystemProvidedConstants.GOVERN_BUNDLE.defaultBlueprintVersionId;
            }
        } else if (SystemProvidedConstants.DALTETRA_SAVED_MODEL.matchBlueprint(daltetraItemBlueprintVersionId)) {
            if (manualGovernanceSettings.modelSettings != null) {
                governingBlueprintVersionId = BlueprintVersionId.build(SystemProvidedConstants.GOVERN_MODEL.blueprintId, manualGovernanceSettings.modelSettings.versionId);
            } else {
                governingBlueprintVersionId = SystemProvidedConstants.GOVERN_MODEL.defaultBlueprintVersionId;
            }
        } else if (SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.matchBlueprint(daltetraItemBlueprintVersionId)) {
            if (manualGovernanceSettings.modelVersionSettings != null) {
                governingBlueprintVersionId = BlueprintVersionId.build(SystemProvidedConstants.GOVERN_MODEL_VERSION.blueprintId, manualGovernanceSettings.modelVersionSettings.versionId);
            } else {
                governingBlueprintVersionId = SystemProvidedConstants.GOVERN_MODEL_VERSION.defaultBlueprintVersionId;
            }
        } else {
            // Any other blueprint, such as a Daltetra dataset, is rejected, because only these four
            // types are created through this path.
            throw new ValidationException("Cannot Govern an item with id `" + daltetraItemToGovernArtifact.id + "` of type other than: project, bundle, saved model, or saved model version");
        }
        // Never null: every branch either assigns a value or throws.
        return governingBlueprintVersionId;
    }

    /**
     * Governs the children listed on a source parent: already-governed saved models may still have
     * their versions governed, and each ungoverned child is governed through
     * `internalGovernArtifact`.
     */
    private void governChildArtifacts(
            DSSProjectArtifactsContainer dssArtifacts,
            GovernProjectArtifactsContainer governArtifacts,
            Artifact artifactToGovern,
            ChildrenGovernanceParameters childrenGovernanceParameters,
            ManualGovernanceSettings manualGovernanceSettings,
            @Nullable AuthCtx authCtx
    ) throws IOException {
        // The field is expected to hold a list of string ids; a missing field yields an empty list
        // and the method returns at once.
        final List<String> dssArtifactIds = (List<String>) artifactToGovern.fields
                .getOrDefault(childrenGovernanceParameters.childArtifactsKey, Lists.newArrayList());
        if (CollectionUtils.isEmpty(dssArtifactIds)) {
            return;
        }
        // Resolves the container map named by the parameters into a flat list that the ids are
        // searched in.
        final List<Artifact> dssArtifactsList = childrenGovernanceParameters.dssArtifactGetter.apply(dssArtifacts).values().stream().map(DSSArtifactContainer::getArtifact).collect(Collectors.toList());
        // Each listed id is expected to be present in that map; an absent id makes `Optional.get`
        // throw `NoSuchElementException`.
        final Map<Boolean, List<Artifact>> dssArtifactsMap = dssArtifactIds
                .stream()
                .map(dssArtifactId -> findArtifactInList(dssArtifactId, dssArtifactsList))
                .map(Optional::get)
                .collect(Collectors.groupingBy(DSSIntegrationUtils::isGoverned));
        // `groupingBy` creates no key for an empty group, so both lookups fall back to an empty
        // list.
        final List<Artifact> governedDSSArtifacts = dssArtifactsMap.getOrDefault(true, Collections.emptyList());
        final List<Artifact> notGovernedDSSArtifacts = dssArtifactsMap.getOrDefault(false, Collections.emptyList());

        // If SM gets all its children smv governed, recursively govern each smv's sub-tree of the graph
        if (
                manualGovernanceSettings.modelSettings != null
                        && manualGovernanceSettings.modelSettings.governChildrenSavedModelVersions
                        && manualGovernanceSettings.modelVersionSettings != null
        ) {
            // The version settings are passed down alone, so the nested call governs only model
            // versions.
            final ManualGovernanceSettings manualGovernanceSettingsForSavedModelVersions = ManualGovernanceSettings.build(
                    null,
                    null,
                    null,
                    ManualGovernanceSettings.ModelVersionSettings.build(manualGovernanceSettings.modelVersionSettings.versionId)
            );

            // Governed saved models are not governed again, but their ungoverned versions still
            // are, so governing a project reaches versions under models that were already
            // governed.
            for (Artifact governedDSSArtifact : governedDSSArtifacts) {
                // Only saved models have version children; governed bundles or versions in the
                // list are skipped.
                if (SystemProvidedConstants.DALTETRA_SAVED_MODEL.matchBlueprint(governedDSSArtifact.blueprintVersionId)) {
                    governChildArtifacts(dssArtifacts, governArtifacts, governedDSSArtifact, ChildrenGovernanceParameters.MODEL_VERSION_DEFAULT_CHILDREN_GOV_PARAMS, manualGovernanceSettingsForSavedModelVersions, authCtx);
                }
            }
        }

        // Ungoverned children are governed one by one with the settings received, and each call
        // refreshes the shared containers, so later children see the earlier ones.
        for (Artifact notGovernedDSSArtifact : notGovernedDSSArtifacts) {
            // Without the blueprint designer license, children that need it are skipped, as the automatic path does.
            if (!licenseEnforcementService.isGovernBlueprintDesignerAllowed() && !GovernanceUtils.artifactIsGovernableWithAdvancedLicense(notGovernedDSSArtifact)) continue;
            // Recurses into the full governance path, which may in turn govern this child's own
            // children.
            internalGovernArtifact(dssArtifacts, governArtifacts, notGovernedDSSArtifact, manualGovernanceSettings, authCtx);
        }
    }

    /**
     * Builds a governing container for the source project by loading the artifact named in each
     * item's `governed_by` field; items without one are left out, and an ungoverned project leaves
     * `governProject` null.
     */
    protected GovernProjectArtifactsContainer dssProjectToGovernProjectContainer(DSSProjectArtifactsContainer dssArtifacts) throws IOException {
        // The stream lambdas cannot throw checked exceptions, so loading errors travel as
        // `UncheckedIOException` and are unwrapped below.
        try {
            final GovernProjectArtifactsContainer governContainer = new GovernProjectArtifactsContainer();
            governContainer.governProject = getGovernArtifact_UncheckedIOException(dssArtifacts.getDSSProject()).orElse(null);
            governContainer.governBundles = dssArtifacts.getDSSBundles().values().stream().map(this::getGovernArtifact_UncheckedIOException).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());
            governContainer.governDatasets = dssArtifacts.getDSSDatasets().values().stream().map(this::getGovernArtifact_UncheckedIOException).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());
            governContainer.governModels = dssArtifacts.getDSSSavedModels().values().stream().map(this::getGovernArtifact_UncheckedIOException).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());
            governContainer.governModelVersions = dssArtifacts.getDSSSavedModelVersions().values().stream().map(this::getGovernArtifact_UncheckedIOException).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());
            return governContainer;
        } catch (UncheckedIOException uncheckedIOException) {
            // Rethrows the original `IOException`, so callers see the checked exception declared
            // by the method.
            throw uncheckedIOException.getCause();
        }
    }

    /**
     * Returns an empty Optional when the item has no `governed_by` id, and otherwise loads that
     * artifact, wrapping any `IOException` so the method can be used in streams.
     */
    private Optional<Artifact> getGovernArtifact_UncheckedIOException(DSSArtifactContainer governedArtifact) {
        return Optional.ofNullable((String) governedArtifact.artifact.fields.get("governed_by")).map(id -> {
            try {
                return artifactsDataService.getArtifact(id).artifact;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /**
     * Linear scan by id; a null `artifactId` matches nothing and returns empty, and with duplicate
     * ids any one match may be returned.
     */
    protected Optional<Artifact> findArtifactInList(String artifactId, List<Artifact> list) {
        return list.stream().filter(artifact -> artifact.id.equals(artifactId)).findAny();
    }

    /**
     * Each artifact is patched by id in a separate update call; an exception stops the loop,
     * leaving earlier updates saved and later ones not applied.
     */
    private void batchUpdateArtifact(List<Artifact> artifactsToUpdate, FunctionUtils.ConsumerCanThrowsException<Artifact, IOException> patch) throws IOException {
        for (Artifact artifactToUpdate : artifactsToUpdate) {
            systemArtifactService.updateSystemArtifact(artifactToUpdate.id, patch);
        }
    }

    /**
     * This pairs the field on a Daltetra parent that lists child ids with the container map where
     * those children are looked up.
     */
    private static class ChildrenGovernanceParameters {
        /**
         * Pairs the source parent field that lists child ids with the getter for the container map
         * where those children are looked up.
         */
        private ChildrenGovernanceParameters(String childArtifactsKey, Function<DSSProjectArtifactsContainer, Map<String, ? extends DSSArtifactContainer>> dssArtifactGetter) {
            this.childArtifactsKey = childArtifactsKey;
            this.dssArtifactGetter = dssArtifactGetter;
        }
        public String childArtifactsKey;
        public Function<DSSProjectArtifactsContainer, Map<String, ? extends DSSArtifactContainer>> dssArtifactGetter;

        /**
         * Saved model versions are listed under `daltetra_saved_model_versions` on a saved model
         * and resolved from the container's saved-model-versions map.
         */
        public final static ChildrenGovernanceParameters MODEL_VERSION_DEFAULT_CHILDREN_GOV_PARAMS = new ChildrenGovernanceParameters("daltetra_saved_model_versions", DSSProjectArtifactsContainer::getDSSSavedModelVersions);
        /**
         * Bundles are listed under `daltetra_bundles` on a project and resolved from the bundles
         * map.
         */
        public final static ChildrenGovernanceParameters BUNDLE_DEFAULT_CHILDREN_GOV_PARAMS = new ChildrenGovernanceParameters("daltetra_bundles", DSSProjectArtifactsContainer::getDSSBundles);
        /**
         * Saved models are listed under `daltetra_saved_models` on a project and resolved from the
         * saved-models map.
         */
        public final static ChildrenGovernanceParameters MODEL_DEFAULT_CHILDREN_GOV_PARAMS = new ChildrenGovernanceParameters("daltetra_saved_models", DSSProjectArtifactsContainer::getDSSSavedModels);
    }
}
