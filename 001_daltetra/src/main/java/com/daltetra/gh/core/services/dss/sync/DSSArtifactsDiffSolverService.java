/*
 * Compares a stored snapshot of platform artifacts with a freshly collected one and sorts every
 * artifact into create, update, delete or up-to-date buckets. There is one entry point for
 * deployer artifacts and one for project items. Each first pairs the existing and new containers
 * by identifier in per-kind reconciliation maps, then sends every pair through one dispatcher that
 * decides the bucket. For matched pairs it merges selected fields from the new artifact into a
 * deep copy of the old one. Blueprint lookup failures travel through lambdas as
 * UncheckedIOException and are unwrapped back to IOException at each entry point. A separate
 * method diffs two project-key lists to find projects to create or delete.
 */
package com.daltetra.gh.core.services.dss.sync;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.dss.DSSArtifactContainer;
import com.daltetra.gh.core.models.dss.DSSDeployerArtifactsContainer;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.services.system.ISystemProvidedBlueprintVersionsCacheService;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.utils.FunctionUtils;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DSSArtifactsDiffSolverService implements IDSSArtifactsDiffSolverService {

    @Autowired
    private ISystemProvidedBlueprintVersionsCacheService systemProvidedCacheService;

    /**
     * Builds the deployer diff for four artifact kinds in two phases: fill each kind's old/new
     * pair map, then dispatch every pair into the result. Any UncheckedIOException raised inside
     * the dispatch lambdas is unwrapped here, so callers only see the checked IOException declared
     * on the method.
     */
    @Override
    public DiffResult<DSSDeployerArtifactsContainer> diffOldAndNewDeployerArtifacts(
            DSSDeployerArtifactsContainer existingArtifacts, DSSDeployerArtifactsContainer newArtifacts)
            throws IOException {
        try {
            DeployerDiffWorkingContainer workingContainer = new DeployerDiffWorkingContainer();

            // The EXISTING call fills the left slot and the NEW call fills the right slot of the
            // same pair. An identifier present in both snapshots therefore ends up with both sides
            // set, whichever call runs first.
            addArtifactsToReconciliationMap(
                ArtifactStatus.EXISTING, existingArtifacts.getAPIInfras(), workingContainer.apiInfras
            );
            addArtifactsToReconciliationMap(
                ArtifactStatus.NEW, newArtifacts.getAPIInfras(), workingContainer.apiInfras
            );

            addArtifactsToReconciliationMap(
                ArtifactStatus.EXISTING, existingArtifacts.getProjectInfras(), workingContainer.projectInfras
            );
            addArtifactsToReconciliationMap(
                ArtifactStatus.NEW, newArtifacts.getProjectInfras(), workingContainer.projectInfras
            );

            addArtifactsToReconciliationMap(
                ArtifactStatus.EXISTING, existingArtifacts.getAPIDeployments(), workingContainer.apiDeployments
            );
            addArtifactsToReconciliationMap(
                ArtifactStatus.NEW, newArtifacts.getAPIDeployments(), workingContainer.apiDeployments
            );

            addArtifactsToReconciliationMap(
                ArtifactStatus.EXISTING, existingArtifacts.getProjectDeployments(), workingContainer.projectDeployments
            );
            addArtifactsToReconciliationMap(
                ArtifactStatus.NEW, newArtifacts.getProjectDeployments(), workingContainer.projectDeployments
            );

            // Compute diff
            DiffResult<DSSDeployerArtifactsContainer> result = DiffResult.buildForDeployer();

            // Each call passes a getter so that, for example, API infra pairs land in the API
            // infra map of whichever result container the dispatcher picks.
            addArtifactsToDeployerDiffResult_UncheckedIOException(
                workingContainer.apiInfras, result, DSSDeployerArtifactsContainer::getAPIInfras
            );
            addArtifactsToDeployerDiffResult_UncheckedIOException(
                workingContainer.projectInfras, result, DSSDeployerArtifactsContainer::getProjectInfras
            );
            addArtifactsToDeployerDiffResult_UncheckedIOException(
                workingContainer.apiDeployments, result, DSSDeployerArtifactsContainer::getAPIDeployments
            );
            addArtifactsToDeployerDiffResult_UncheckedIOException(
                workingContainer.projectDeployments, result, DSSDeployerArtifactsContainer::getProjectDeployments
            );

            return result;
        } catch (UncheckedIOException uncheckedIOException) {
            throw uncheckedIOException.getCause();
        }
    }

    /**
     * Same two-phase diff as the deployer variant, for project items: bundles, datasets, saved
     * models and saved model versions. The single project object is handled as a standalone pair.
     */
    @Override
    public DiffResult<DSSProjectArtifactsContainer> diffOldAndNewProjectItemsArtifacts(
            DSSProjectArtifactsContainer existingArtifacts, DSSProjectArtifactsContainer newArtifacts)
            throws IOException {
        try {
            ProjectDiffWorkingContainer workingContainer = new ProjectDiffWorkingContainer();

            // Project is a unique object in the set of artifacts, so it is not put in a reconciliation map
            // We build a dedicated pair instead
            workingContainer.project = Pair.of(existingArtifacts.getDSSProject(), newArtifacts.getDSSProject());

            addArtifactsToReconciliationMap(
                ArtifactStatus.EXISTING, existingArtifacts.getDSSBundles(), workingContainer.bundles
            );
            addArtifactsToReconciliationMap(
                ArtifactStatus.NEW, newArtifacts.getDSSBundles(), workingContainer.bundles
            );
            addArtifactsToReconciliationMap(
                ArtifactStatus.EXISTING, existingArtifacts.getDSSDatasets(), workingContainer.datasets
            );
            addArtifactsToReconciliationMap(
                ArtifactStatus.NEW, newArtifacts.getDSSDatasets(), workingContainer.datasets
            );
            addArtifactsToReconciliationMap(
                ArtifactStatus.EXISTING, existingArtifacts.getDSSSavedModels(), workingContainer.savedModel
            );
            addArtifactsToReconciliationMap(
                ArtifactStatus.NEW, newArtifacts.getDSSSavedModels(), workingContainer.savedModel
            );
            addArtifactsToReconciliationMap(
                ArtifactStatus.EXISTING, existingArtifacts.getDSSSavedModelVersions(), workingContainer.savedModelVersion
            );
            addArtifactsToReconciliationMap(
                ArtifactStatus.NEW, newArtifacts.getDSSSavedModelVersions(), workingContainer.savedModelVersion
            );

            // Compute diff
            DiffResult<DSSProjectArtifactsContainer> result = DiffResult.buildForProject();
            // Deletion of the project is a no-op, so a missing new project never fills a delete
            // bucket. If the new side is null, the dispatcher calls the delete consumer and
            // nothing is recorded for the project.
            dispatchPairToCreateUpdateOrDelete_UncheckedIOException(
                workingContainer.project,
                a -> result.artifactsToCreate.setProject((DSSArtifactContainer.DSSProjectArtifactContainer) a),
                a -> result.artifactsToUpdate.setProject((DSSArtifactContainer.DSSProjectArtifactContainer) a),
                FunctionUtils::noopConsumer,
                a -> result.artifactsUpToDate.setProject((DSSArtifactContainer.DSSProjectArtifactContainer) a)
            );

            addArtifactsToDiffResult_UncheckedIOException(
                workingContainer.bundles, result, DSSProjectArtifactsContainer::getDSSBundles
            );
            addArtifactsToDiffResult_UncheckedIOException(
                workingContainer.datasets, result, DSSProjectArtifactsContainer::getDSSDatasets
            );
            addArtifactsToDiffResult_UncheckedIOException(
                workingContainer.savedModel, result, DSSProjectArtifactsContainer::getDSSSavedModels
            );
            addArtifactsToDiffResult_UncheckedIOException(
                workingContainer.savedModelVersion, result, DSSProjectArtifactsContainer::getDSSSavedModelVersions
            );

            return result;
        } catch (UncheckedIOException uncheckedIOException) {
            throw uncheckedIOException.getCause();
        }
    }

    /**
     * Merges one snapshot into the pair map keyed by getIdentifier(). compute reuses an existing
     * pair, so an id seen in both snapshots shares one pair. If two containers in the same
     * snapshot share an id, the later one in iteration order overwrites the earlier on that side.
     */
    private void addArtifactsToReconciliationMap(
            ArtifactStatus artifactStatus,
            Map<String, ? extends DSSArtifactContainer> artifactContainers,
            Map<String, MutablePair<DSSArtifactContainer, DSSArtifactContainer>> mapOfOldAndNew) {
        artifactContainers.values().forEach(artifactContainer -> {
            String id = artifactContainer.getIdentifier();
            mapOfOldAndNew.compute(id, (key, value) -> {
                // A fresh MutablePair is created on every call, but it is only kept when no pair
                // exists yet for this id.
                MutablePair<DSSArtifactContainer, DSSArtifactContainer> p = ObjectUtils.defaultIfNull(value, new MutablePair<>());
                if (artifactStatus == ArtifactStatus.EXISTING) {
                    p.setLeft(artifactContainer);
                } else {
                    p.setRight(artifactContainer);
                }
                return p;
            });
        });
    }

    /**
     * Dispatches every pair of one project-item kind. getTargetMap selects the matching per-kind
     * map inside each of the four result containers, and entries are stored under their
     * identifier. The raw Map type lets one getter serve differently typed maps.
     */
    private void addArtifactsToDiffResult_UncheckedIOException(
            Map<String, MutablePair<DSSArtifactContainer, DSSArtifactContainer>> mapOfOldAndNew,
            DiffResult<DSSProjectArtifactsContainer> result,
            Function<DSSProjectArtifactsContainer, Map> getTargetMap) {
        mapOfOldAndNew.forEach((id, pair) -> {
            dispatchPairToCreateUpdateOrDelete_UncheckedIOException(
                pair,
                a -> getTargetMap.apply(result.artifactsToCreate).put(a.getIdentifier(), a),
                a -> getTargetMap.apply(result.artifactsToUpdate).put(a.getIdentifier(), a),
                a -> getTargetMap.apply(result.artifactsToDelete).put(a.getIdentifier(), a),
                a -> getTargetMap.apply(result.artifactsUpToDate).put(a.getIdentifier(), a)
            );
        });
    }

    /**
     * Deployer counterpart of the method above; it differs only in the container type the getter
     * is applied to.
     */
    private void addArtifactsToDeployerDiffResult_UncheckedIOException(
            Map<String, MutablePair<DSSArtifactContainer, DSSArtifactContainer>> mapOfOldAndNew,
            DiffResult<DSSDeployerArtifactsContainer> result,
            Function<DSSDeployerArtifactsContainer, Map<String, DSSArtifactContainer>> getTargetMap) {
        mapOfOldAndNew.forEach((id, pair) -> {
            dispatchPairToCreateUpdateOrDelete_UncheckedIOException(
                pair,
                a -> getTargetMap.apply(result.artifactsToCreate).put(a.getIdentifier(), a),
                a -> getTargetMap.apply(result.artifactsToUpdate).put(a.getIdentifier(), a),
                a -> getTargetMap.apply(result.artifactsToDelete).put(a.getIdentifier(), a),
                a -> getTargetMap.apply(result.artifactsUpToDate).put(a.getIdentifier(), a)
            );
        });
    }

    /**
     * Decides the bucket for one old/new pair. With no new side, the old artifact goes to delete.
     * With no old side, the new artifact goes to create. Otherwise the result is the new container
     * carrying a merged artifact. If both sides were null, the delete consumer would receive null,
     * but the maps built here never produce such a pair.
     */
    private void dispatchPairToCreateUpdateOrDelete_UncheckedIOException(
            Pair<DSSArtifactContainer, DSSArtifactContainer> oldNew,
            Consumer<DSSArtifactContainer> addToCreate,
            Consumer<DSSArtifactContainer> addToUpdate,
            Consumer<DSSArtifactContainer> addToDelete,
            Consumer<DSSArtifactContainer> addToUpToDate) {
        DSSArtifactContainer oldArtifactContainer = oldNew.getLeft();
        DSSArtifactContainer newArtifactContainer = oldNew.getRight();
        if (newArtifactContainer == null) {
            // Artifact no longer exists => must be deleted
            addToDelete.accept(oldArtifactContainer);
        } else if (oldArtifactContainer == null) {
            // Artifact is new => must be created
            addToCreate.accept(newArtifactContainer);
        } else {
            // Artifact already exists => update if required
            Artifact artifactToSave = JSON.deepCopy(oldArtifactContainer.artifact);
            boolean modified = fillNewInternalFieldValues_UncheckedIOException(artifactToSave, newArtifactContainer);
            // The saved container takes its wrapper from the new side but its artifact from the
            // merged copy. Any old artifact content outside status, name and the selected fields
            // is kept.
            DSSArtifactContainer toSaveArtifactContainer = newArtifactContainer.cloneWith(artifactToSave);
            // Only a real difference in status, name or a selected field sends the artifact to
            // update. For example, old fields {a:1} and new fields {a:2} give modified true, while
            // identical values leave it up to date.
            if (modified) {
                addToUpdate.accept(toSaveArtifactContainer);
            } else {
                addToUpToDate.accept(toSaveArtifactContainer);
            }
        }
    }

    /**
     * Overwrites status, name and the blueprint's selected fields on artifactToSave with the new
     * artifact's values. It returns true if any of them differed. The blueprint lookup is the only
     * failure point; it is rethrown unchecked so it can cross the Consumer lambdas.
     */
    private boolean fillNewInternalFieldValues_UncheckedIOException(
            Artifact artifactToSave, DSSArtifactContainer newArtifactContainer) {
        boolean modified = false;
        if (!Objects.equals(artifactToSave.status, newArtifactContainer.artifact.status)) {
            modified = true;
            // Status is deep-copied so the saved artifact does not share a mutable status object
            // with the new snapshot.
            artifactToSave.status = JSON.deepCopy(newArtifactContainer.artifact.status);
        }
        if (!Objects.equals(artifactToSave.name, newArtifactContainer.artifact.name)) {
            modified = true;
            artifactToSave.name = newArtifactContainer.artifact.name;
        }
        EnrichedBlueprintVersion enrichedBlueprintVersion;
        try {
            // The blueprint is resolved through the system-provided mapping from the artifact's
            // blueprint id. The field definitions therefore come from the system default blueprint
            // version, not from the artifact's own version.
            enrichedBlueprintVersion = systemProvidedCacheService.getSystemEnrichedDefaultBlueprintVersion(
                SystemProvidedConstants.SYSTEM_BLUEPRINT_BY_ID.get(artifactToSave.blueprintVersionId.blueprintId)
            );
            // A missing definition would make the field selection impossible, so it fails the
            // whole diff rather than silently skipping the merge.
            if (enrichedBlueprintVersion == null || enrichedBlueprintVersion.blueprintVersion == null) {
                throw new IOException("Cannot find system blueprint version definition for blueprint version: " + artifactToSave.blueprintVersionId);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Selects every field definition except uploaded-file, time-series and reference fields
        // and the hidden_in_governable_items_table key. Only these field ids are synced from the
        // new artifact; other field values on the old artifact are left as they were.
        Set<String> internalFieldIds = enrichedBlueprintVersion.blueprintVersion.fieldDefinitions.entrySet().stream()
            .filter(es -> !Sets.newHashSet(FieldType.UPLOADED_FILE, FieldType.TIME_SERIES, FieldType.REFERENCE).contains(es.getValue().fieldType))
            .filter(es -> !(Objects.equals(es.getKey(), "hidden_in_governable_items_table")))
            .map(Map.Entry::getKey)
            .collect(Collectors.toSet());
        for (String fieldId: internalFieldIds) {
            // A field absent from the new artifact yields null, which is then stored explicitly.
            // When the field was also absent on the old side, both values are null, so it does not
            // count as a change.
            Object newFieldValue = newArtifactContainer.artifact.fields.get(fieldId);
            // put returns the previous value, so the old value is read and replaced in a single
            // step.
            Object oldFieldValue = artifactToSave.fields.put(
                fieldId,
                newFieldValue
            );
            boolean modifiedField = !Objects.equals(oldFieldValue, newFieldValue);
            modified |= modifiedField;
        }
        return modified;
    }

    /**
     * Reconciles project keys between the two lists, with GH entries on the left and DSS entries
     * on the right. A key only in GH goes to delete, and a key only in DSS goes to create. A key
     * in both lists produces no entry at all. For example, GH [A, B] and DSS [B, C] give delete
     * [A] and create [C].
     */
    @Override
    public ProjectListDiffResult diffProjectList(List<DSSProjectIdentifier> dssProjects, List<DSSProjectIdentifier> ghProjects) {
        Map<String, MutablePair<DSSProjectIdentifier, DSSProjectIdentifier>> reconciliationMap = new HashMap<>();
        // Add GH info first
        ghProjects.forEach(dssProject -> addProjectToReconciliationMap(reconciliationMap, dssProject, MutablePair::setLeft));
        // Add information from DSS
        dssProjects.forEach(dssProject -> addProjectToReconciliationMap(reconciliationMap, dssProject, MutablePair::setRight));
        // We now have all items in the map => let's compute the diff summary
        ProjectListDiffResult result = new ProjectListDiffResult();
        reconciliationMap.values().forEach(ghDssProject -> {
            DSSProjectIdentifier ghProject = ghDssProject.getLeft();
            DSSProjectIdentifier dssProject = ghDssProject.getRight();
            if (ghProject != null && dssProject == null) {
                result.projectsToDeleteInGH.add(ghProject);
            } else if (ghProject == null && dssProject != null) {
                result.projectsToCreateInGH.add(dssProject);
            }
        });
        return result;
    }

    /**
     * Keyed by projectKey. A duplicate key within one list overwrites that side of the pair, so at
     * most one identifier per key per side survives.
     */
    private void addProjectToReconciliationMap(Map<String, MutablePair<DSSProjectIdentifier, DSSProjectIdentifier>> reconciliationMap, DSSProjectIdentifier projectIdentifier, BiConsumer<MutablePair<DSSProjectIdentifier, DSSProjectIdentifier>, DSSProjectIdentifier> pairSetter) {
        String id = projectIdentifier.projectKey;
        reconciliationMap.compute(id, (key, value) -> {
            MutablePair<DSSProjectIdentifier, DSSProjectIdentifier> p = value == null ? new MutablePair<>() : value;
            pairSetter.accept(p, projectIdentifier);
            return p;
        });
    }

    /**
     * Tells addArtifactsToReconciliationMap which side of the pair to fill: EXISTING sets the left
     * side and NEW sets the right side.
     */
    private enum ArtifactStatus {
        EXISTING,
        NEW,
    }

    private static final DKULogger logger = DKULogger.getLogger("gh.services.dss-artifacts-diff-solver");

    /**
     * One id-to-pair map per deployer artifact kind, used only for the duration of a single diff
     * call.
     */
    private static class DeployerDiffWorkingContainer {
        public Map<String, MutablePair<DSSArtifactContainer, DSSArtifactContainer>> apiInfras = new HashMap<>();
        public Map<String, MutablePair<DSSArtifactContainer, DSSArtifactContainer>> projectInfras = new HashMap<>();
        public Map<String, MutablePair<DSSArtifactContainer, DSSArtifactContainer>> apiDeployments = new HashMap<>();
        public Map<String, MutablePair<DSSArtifactContainer, DSSArtifactContainer>> projectDeployments = new HashMap<>();
    }

    private static class ProjectDiffWorkingContainer {
        /**
         * Built with Pair.of rather than taken from a map, because there is exactly one project
         * per snapshot. Either side may be null.
         */
        public Pair<DSSArtifactContainer, DSSArtifactContainer> project;
        public Map<String, MutablePair<DSSArtifactContainer, DSSArtifactContainer>> bundles = new HashMap<>();
        public Map<String, MutablePair<DSSArtifactContainer, DSSArtifactContainer>> datasets = new HashMap<>();
        public Map<String, MutablePair<DSSArtifactContainer, DSSArtifactContainer>> savedModel = new HashMap<>();
        public Map<String, MutablePair<DSSArtifactContainer, DSSArtifactContainer>> savedModelVersion = new HashMap<>();
    }

    /**
     * Four containers of the same type, one per bucket. The diff fills each container's per-kind
     * maps, or its project slot for project diffs.
     */
    public static class DiffResult<T> {
        public T artifactsToCreate;
        public T artifactsToUpdate;
        public T artifactsToDelete;
        public T artifactsUpToDate;

        /**
         * The supplier is called four times, so each bucket gets its own container instance when
         * the supplier is a constructor reference, as in both factories below.
         */
        private static <T> DiffResult<T> build(Supplier<T> supplier) {
            DiffResult<T> ret = new DiffResult<>();
            ret.artifactsToCreate = supplier.get();
            ret.artifactsToUpdate = supplier.get();
            ret.artifactsUpToDate = supplier.get();
            ret.artifactsToDelete = supplier.get();
            return ret;
        }

        public static DiffResult<DSSDeployerArtifactsContainer> buildForDeployer() {
            return build(DSSDeployerArtifactsContainer::new);
        }

        public static DiffResult<DSSProjectArtifactsContainer> buildForProject() {
            return build(DSSProjectArtifactsContainer::new);
        }
    }

    /**
     * Both lists start empty and are filled only by diffProjectList. Projects present on both
     * sides appear in neither list.
     */
    public static class ProjectListDiffResult {
        public List<DSSProjectIdentifier> projectsToCreateInGH = new ArrayList<>();
        public List<DSSProjectIdentifier> projectsToDeleteInGH = new ArrayList<>();
    }
}
