/*
 * Collects the containers of one project's artifacts: a single project slot and one map per kind
 * for bundles, datasets, saved models, retrievable knowledge and saved model versions, each keyed
 * by the container's getIdentifier. The add and setProject methods keep the first container for a
 * slot or key and append any later one to duplicatedArtifacts, while the replace methods overwrite
 * without recording anything. getOnlyCreatedArtifacts builds a second collection from entries
 * flagged isCreation, sharing the same container objects.
 */
package com.daltetra.gh.core.models.dss;

import com.daltetra.gh.core.models.artifacts.Artifact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class DSSProjectArtifactsContainer {


    /**
     * Null until the first setProject; later setProject calls leave it in place and record the
     * newcomer as a duplicate, whereas replaceProject overwrites it.
     */
    private DSSArtifactContainer.DSSProjectArtifactContainer dssProject = null;
    private final Map<String, DSSArtifactContainer.DSSBundleArtifactContainer> dssBundles = new HashMap<>();
    private final Map<String, DSSArtifactContainer.DSSDatasetArtifactContainer> dssDatasets = new HashMap<>();
    private final Map<String, DSSArtifactContainer.DSSSavedModelArtifactContainer> dssSavedModels = new HashMap<>();
    private final Map<String, DSSArtifactContainer.DSSRetrievableKnowledgeArtifactContainer> dssRetrievableKnowledges = new HashMap<>();
    private final Map<String, DSSArtifactContainer.DSSSavedModelVersionArtifactContainer> dssSavedModelVersions = new HashMap<>();


    /**
     * Receives every container turned away by setProject or an add method because its slot or key
     * was taken, in call order; nothing here removes entries.
     */
    public final List<DSSArtifactContainer<?>> duplicatedArtifacts = new ArrayList<>();


    public DSSArtifactContainer.DSSProjectArtifactContainer getDSSProject() {
        return this.dssProject;
    }

    /**
     * Returns the live map, as the other map getters do, so puts made through it skip the
     * duplicate check.
     */
    public Map<String, DSSArtifactContainer.DSSBundleArtifactContainer> getDSSBundles() {
        return this.dssBundles;
    }

    public Map<String, DSSArtifactContainer.DSSDatasetArtifactContainer> getDSSDatasets() {
        return this.dssDatasets;
    }

    public Map<String, DSSArtifactContainer.DSSSavedModelArtifactContainer> getDSSSavedModels() {
        return this.dssSavedModels;
    }

    public Map<String, DSSArtifactContainer.DSSRetrievableKnowledgeArtifactContainer> getDSSRetrievableKnowledges() {
        return this.dssRetrievableKnowledges;
    }

    public Map<String, DSSArtifactContainer.DSSSavedModelVersionArtifactContainer> getDSSSavedModelVersions() {
        return this.dssSavedModelVersions;
    }


    /**
     * A new container holding only the project, bundles, saved models and saved model versions
     * flagged isCreation. Throws a NullPointerException if no project was set.
     */
    public DSSProjectArtifactsContainer getOnlyCreatedArtifacts() {
        final DSSProjectArtifactsContainer filteredContainer = new DSSProjectArtifactsContainer();
        if (this.getDSSProject().isCreation) {
            // The filtered container's slot is empty, so setProject always stores the project
            // rather than recording a duplicate.
            filteredContainer.setProject(this.getDSSProject());
        }
        // Containers are shared with this object, not copied, so a flag or field changed on one
        // shows in both.
        this.dssBundles.values().stream().filter(c -> c.isCreation).forEach(filteredContainer::addBundle);
        this.dssSavedModels.values().stream().filter(c -> c.isCreation).forEach(filteredContainer::addSavedModel);
        this.dssSavedModelVersions.values().stream().filter(c -> c.isCreation).forEach(filteredContainer::addSavedModelVersion);
        return filteredContainer;
    }


    public void setProject(Artifact artifact, boolean isCreation) {
        this.setProject(DSSArtifactContainer.buildProject(artifact, isCreation));
    }

    public void setProject(DSSArtifactContainer.DSSProjectArtifactContainer container) {
        if (this.dssProject == null) {
            this.dssProject = container;
        } else {
            this.duplicatedArtifacts.add(container);
        }
    }

    public void replaceProject(DSSArtifactContainer.DSSProjectArtifactContainer container) {
        this.dssProject = container;
    }


    public void addBundle(Artifact artifact) {
        this.addBundle(DSSArtifactContainer.buildBundle(artifact));
    }

    public void addBundle(DSSArtifactContainer.DSSBundleArtifactContainer container) {
        this.checkDuplicateAndAdd(this::getDSSBundles, container);
    }

    public void replaceBundle(DSSArtifactContainer.DSSBundleArtifactContainer container) {
        // Keys by getIdentifier at call time and overwrites any entry there; the displaced
        // container is dropped, not added to duplicatedArtifacts.
        this.dssBundles.put(container.getIdentifier(), container);
    }


    public void addDataset(Artifact artifact) {
        this.addDataset(DSSArtifactContainer.buildDataset(artifact));
    }

    public void addDataset(DSSArtifactContainer.DSSDatasetArtifactContainer container) {
        this.checkDuplicateAndAdd(this::getDSSDatasets, container);
    }

    public void replaceDataset(DSSArtifactContainer.DSSDatasetArtifactContainer container) {
        this.dssDatasets.put(container.getIdentifier(), container);
    }


    public void addSavedModel(Artifact artifact) {
        this.addSavedModel(DSSArtifactContainer.buildSavedModel(artifact));
    }

    public void addSavedModel(DSSArtifactContainer.DSSSavedModelArtifactContainer container) {
        this.checkDuplicateAndAdd(this::getDSSSavedModels, container);
    }

    public void replaceSavedModel(DSSArtifactContainer.DSSSavedModelArtifactContainer container) {
        this.dssSavedModels.put(container.getIdentifier(), container);
    }


    public void addRetrievableKnowledge(Artifact artifact) {
        this.addRetrievableKnowledge(DSSArtifactContainer.buildRetrievableKnowledge(artifact));
    }

    public void addRetrievableKnowledge(DSSArtifactContainer.DSSRetrievableKnowledgeArtifactContainer container) {
        this.checkDuplicateAndAdd(this::getDSSRetrievableKnowledges, container);
    }

    public void replaceRetrievableKnowledge(DSSArtifactContainer.DSSRetrievableKnowledgeArtifactContainer container) {
        this.dssRetrievableKnowledges.put(container.getIdentifier(), container);
    }


    public void addSavedModelVersion(Artifact artifact) {
        this.addSavedModelVersion(DSSArtifactContainer.buildSavedModelVersion(artifact));
    }

    public void addSavedModelVersion(DSSArtifactContainer.DSSSavedModelVersionArtifactContainer container) {
        this.checkDuplicateAndAdd(this::getDSSSavedModelVersions, container);
    }

    public void replaceSavedModelVersion(DSSArtifactContainer.DSSSavedModelVersionArtifactContainer container) {
        this.dssSavedModelVersions.put(container.getIdentifier(), container);
    }


    /**
     * getTarget picks the map, so one method serves every kind. getIdentifier is used both to test
     * and to store; HashMap accepts a null key, so the first container with a null identifier is
     * stored under null and any later one goes to duplicatedArtifacts. Example: adding two bundles
     * whose bundle_id is "b1" keeps the first in the map and appends the second to
     * duplicatedArtifacts.
     */
    private <T extends DSSArtifactContainer<T>> void checkDuplicateAndAdd(Supplier<Map<String, T>> getTarget
            , T container) {
        Map<String, T> map = getTarget.get();
        if (map.containsKey(container.getIdentifier())) {
            duplicatedArtifacts.add(container);
        } else {
            map.put(container.getIdentifier(), container);
        }
    }


}
