/*
 * Gathers the artifacts of one project: a single project container plus maps of bundles, datasets,
 * saved models and saved model versions keyed by identifier. The add methods keep the first
 * container per identifier and send later ones to duplicatedArtifacts. The replace methods
 * overwrite unconditionally and never record a duplicate. getOnlyCreatedArtifacts builds a new
 * instance from the containers flagged isCreation, feeding them through the same setProject and
 * add paths.
 */
package com.daltetra.gh.core.models.dss;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.dss.DSSArtifactContainer.DSSBundleArtifactContainer;
import com.daltetra.gh.core.models.dss.DSSArtifactContainer.DSSDatasetArtifactContainer;
import com.daltetra.gh.core.models.dss.DSSArtifactContainer.DSSSavedModelArtifactContainer;
import com.daltetra.gh.core.models.dss.DSSArtifactContainer.DSSSavedModelVersionArtifactContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class DSSProjectArtifactsContainer {

    /**
     * Stays null until setProject or replaceProject is called.
     */
    private DSSArtifactContainer dssProject = null;
    private final Map<String, DSSArtifactContainer> dssBundles = new HashMap<>();
    private final Map<String, DSSArtifactContainer> dssDatasets = new HashMap<>();
    private final Map<String, DSSArtifactContainer> dssSavedModels = new HashMap<>();
    private final Map<String, DSSArtifactContainer> dssSavedModelVersions = new HashMap<>();

    /**
     * Receives both surplus projects from setProject and repeated identifiers from the add
     * methods.
     */
    public final List<DSSArtifactContainer> duplicatedArtifacts = new ArrayList<>();

    // ******************** GETTERS ********************

    public DSSArtifactContainer getDSSProject() {
        return dssProject;
    }

    public Map<String, DSSArtifactContainer> getDSSBundles() {
        return dssBundles;
    }

    public Map<String, DSSArtifactContainer> getDSSDatasets() {
        return dssDatasets;
    }

    public Map<String, DSSArtifactContainer> getDSSSavedModels() {
        return dssSavedModels;
    }

    public Map<String, DSSArtifactContainer> getDSSSavedModelVersions() {
        return dssSavedModelVersions;
    }


    // ******************** SETTERS ********************

    public void setProject(final Artifact artifact, final boolean isCreation) {
        setProject(DSSArtifactContainer.buildProject(artifact, isCreation));
    }

    /**
     * The first project wins. For example, calling setProject with A and then B keeps A and
     * appends B to duplicatedArtifacts.
     */
    public void setProject(final DSSArtifactContainer dssProject) {
        if (this.dssProject == null){
            this.dssProject = dssProject;
        } else {
            this.duplicatedArtifacts.add(dssProject);
        }
    }

    /**
     * Expects a project to be present, since its isCreation flag is read without a null check. The
     * filtered instance holds the same container objects rather than copies, and its
     * duplicatedArtifacts starts empty.
     */
    public DSSProjectArtifactsContainer getOnlyCreatedArtifacts() {
        final DSSProjectArtifactsContainer filteredContainer = new DSSProjectArtifactsContainer();

        // The project is copied only when flagged, so the filtered instance's project can stay
        // null.
        if (this.getDSSProject().isCreation) {
            filteredContainer.setProject(this.getDSSProject());
        }
        for (DSSArtifactContainer dssBundle : this.getDSSBundles().values()) {
            if (dssBundle.isCreation) {
                filteredContainer.addBundle((DSSBundleArtifactContainer)dssBundle);
            }
        }
        for (DSSArtifactContainer dssSavedModel : this.getDSSSavedModels().values()) {
            if (dssSavedModel.isCreation) {
                filteredContainer.addSavedModel((DSSSavedModelArtifactContainer) dssSavedModel);
            }
        }
        for (DSSArtifactContainer dssSavedModelVersion : this.getDSSSavedModelVersions().values()) {
            if (dssSavedModelVersion.isCreation) {
                filteredContainer.addSavedModelVersion((DSSSavedModelVersionArtifactContainer)dssSavedModelVersion);
            }
        }

        return filteredContainer;
    }

    /**
     * Unlike setProject, overwrites any existing project and leaves duplicatedArtifacts untouched.
     */
    public void replaceProject(final DSSArtifactContainer dssProject) {
        this.dssProject = dssProject;
    }


    public void addBundle(final Artifact artifact) {
        addBundle(DSSArtifactContainer.buildBundle(artifact));
    }

    public void addBundle(final DSSBundleArtifactContainer bundle) {
        checkDuplicateAndAdd(this::getDSSBundles, bundle);
    }

    /**
     * Stores the container under its current identifier, replacing any entry with the same key.
     * The parameter is the base type, so the compiler does not restrict which kind goes in.
     */
    public void replaceBundle(final DSSArtifactContainer bundle) {
        this.dssBundles.put(bundle.getIdentifier(), bundle);
    }


    public void addDataset(final Artifact artifact) {
        addDataset(DSSArtifactContainer.buildDataset(artifact));
    }

    public void addDataset(final DSSDatasetArtifactContainer dataset) {
        checkDuplicateAndAdd(this::getDSSDatasets, dataset);
    }

    public void replaceDataset(final DSSArtifactContainer dataset) {
        this.dssDatasets.put(dataset.getIdentifier(), dataset);
    }

    public void addSavedModel(final Artifact artifact) {
        addSavedModel(DSSArtifactContainer.buildSavedModel(artifact));
    }

    public void addSavedModel(final DSSSavedModelArtifactContainer savedModel) {
        checkDuplicateAndAdd(this::getDSSSavedModels, savedModel);
    }

    public void replaceSavedModel(final DSSArtifactContainer savedModel){
        this.dssSavedModels.put(savedModel.getIdentifier(), savedModel);
    }

    public void addSavedModelVersion(final Artifact savedModelVersion) {
        // Built without metric points, so the container starts with an empty list.
        addSavedModelVersion(DSSArtifactContainer.buildSavedModelVersion(savedModelVersion));
    }

    public void addSavedModelVersion(final DSSSavedModelVersionArtifactContainer dssSavedModelVersion) {
        checkDuplicateAndAdd(this::getDSSSavedModelVersions, dssSavedModelVersion);
    }

    public void replaceSavedModelVersion(final DSSArtifactContainer savedModelVersion){
        this.dssSavedModelVersions.put(savedModelVersion.getIdentifier(), savedModelVersion);
    }


    // ******************** UTILS ********************

    private void checkDuplicateAndAdd(final Supplier<Map<String, DSSArtifactContainer>> getTarget, final DSSArtifactContainer artifactDTO) {
        final Map<String, DSSArtifactContainer> map = getTarget.get();
        if (map.containsKey(artifactDTO.getIdentifier())){
            duplicatedArtifacts.add(artifactDTO);
        } else {
            map.put(artifactDTO.getIdentifier(), artifactDTO);
        }
    }

}
