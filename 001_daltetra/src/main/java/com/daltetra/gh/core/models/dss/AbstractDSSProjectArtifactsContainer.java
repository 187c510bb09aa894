/*
 * Keeps at most one project container plus five identifier-keyed maps: bundles, datasets, saved
 * models, retrievable knowledges and saved model versions. The add methods and setProject keep the
 * first container per identifier (or the first project) and send later ones to
 * duplicatedArtifacts. The replace methods write without any check and overwrite silently, so
 * which family a caller uses decides whether conflicts are recorded. The getters return the live
 * maps.
 */
package com.daltetra.gh.core.models.dss;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public abstract class AbstractDSSProjectArtifactsContainer<PROJECT extends IDSSArtifactContainer, BUNDLE extends IDSSArtifactContainer, DATASET extends IDSSArtifactContainer, SAVEDMODEL extends IDSSArtifactContainer, RETRIEVABLEKNOWLEDGE extends IDSSArtifactContainer, SAVEDMODELVERSION extends IDSSArtifactContainer> {

    /**
     * Null marks an empty slot; setProject depends on this to tell a first assignment from a
     * repeated one.
     */
    private PROJECT dssProject = null;
    private final Map<String, BUNDLE> dssBundles = new HashMap<>();
    private final Map<String, DATASET> dssDatasets = new HashMap<>();
    private final Map<String, SAVEDMODEL> dssSavedModels = new HashMap<>();
    private final Map<String, RETRIEVABLEKNOWLEDGE> dssRetrievableKnowledges = new HashMap<>();
    private final Map<String, SAVEDMODELVERSION> dssSavedModelVersions = new HashMap<>();

    public final List<IDSSArtifactContainer> duplicatedArtifacts = new ArrayList<>();

    public PROJECT getDSSProject() {
        return dssProject;
    }

    public Map<String, BUNDLE> getDSSBundles() {
        return dssBundles;
    }

    public Map<String, DATASET> getDSSDatasets() {
        return dssDatasets;
    }

    public Map<String, SAVEDMODEL> getDSSSavedModels() {
        return dssSavedModels;
    }

    public Map<String, RETRIEVABLEKNOWLEDGE> getDSSRetrievableKnowledges() {
        return dssRetrievableKnowledges;
    }

    public Map<String, SAVEDMODELVERSION> getDSSSavedModelVersions() {
        return dssSavedModelVersions;
    }

    /**
     * The first call stores the container. Every later call, even one passing the same instance,
     * adds it to duplicatedArtifacts and leaves the stored project unchanged. If null is passed
     * first, the slot stays empty and the next call is also stored.
     */
    public void setProject(PROJECT container) {
        if (this.dssProject == null) {
            this.dssProject = container;
        } else {
            duplicatedArtifacts.add(container);
        }
    }

    /**
     * Overwrites with no duplicate tracking; passing null empties the slot, so the next setProject
     * stores again.
     */
    public void replaceProject(PROJECT container) {
        this.dssProject = container;
    }

    public void addBundle(BUNDLE container) {
        checkDuplicateAndAdd(this::getDSSBundles, container);
    }

    /**
     * Map.put replaces any bundle with the same identifier; the displaced value is discarded and
     * not added to duplicatedArtifacts. The other replace methods behave the same way.
     */
    public void replaceBundle(BUNDLE container) {
        this.dssBundles.put(container.getIdentifier(), container);
    }

    public void addDataset(DATASET container) {
        checkDuplicateAndAdd(this::getDSSDatasets, container);
    }

    public void replaceDataset(DATASET container) {
        this.dssDatasets.put(container.getIdentifier(), container);
    }

    public void addSavedModel(SAVEDMODEL container) {
        checkDuplicateAndAdd(this::getDSSSavedModels, container);
    }

    public void replaceSavedModel(SAVEDMODEL container) {
        this.dssSavedModels.put(container.getIdentifier(), container);
    }

    public void addRetrievableKnowledge(RETRIEVABLEKNOWLEDGE container) {
        checkDuplicateAndAdd(this::getDSSRetrievableKnowledges, container);
    }

    public void replaceRetrievableKnowledge(RETRIEVABLEKNOWLEDGE container) {
        this.dssRetrievableKnowledges.put(container.getIdentifier(), container);
    }

    public void addSavedModelVersion(SAVEDMODELVERSION container) {
        checkDuplicateAndAdd(this::getDSSSavedModelVersions, container);
    }

    public void replaceSavedModelVersion(SAVEDMODELVERSION container) {
        this.dssSavedModelVersions.put(container.getIdentifier(), container);
    }

    /**
     * Same keep-first logic as the deployer counterpart, but private, so subclasses cannot call
     * it. Example: two datasets with identifier "d" leave the first in dssDatasets and the second
     * in duplicatedArtifacts.
     */
    private <T extends IDSSArtifactContainer> void checkDuplicateAndAdd(Supplier<Map<String, T>> getTarget, T container) {
        Map<String, T> map = getTarget.get();
        if (map.containsKey(container.getIdentifier())) {
            duplicatedArtifacts.add(container);
        } else {
            map.put(container.getIdentifier(), container);
        }
    }

}
