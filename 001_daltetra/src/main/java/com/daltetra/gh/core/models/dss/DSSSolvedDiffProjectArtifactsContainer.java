/*
 * Binds the project container's six slots to solved-diff wrappers around the project, bundle,
 * dataset, saved model, retrievable knowledge and saved model version containers, which inherit
 * the keep-first and replace behaviour unchanged.
 */
package com.daltetra.gh.core.models.dss;

public class DSSSolvedDiffProjectArtifactsContainer extends AbstractDSSProjectArtifactsContainer<
    DSSSolvedDiffArtifactContainer<DSSArtifactContainer.DSSProjectArtifactContainer>,
    DSSSolvedDiffArtifactContainer<DSSArtifactContainer.DSSBundleArtifactContainer>,
    DSSSolvedDiffArtifactContainer<DSSArtifactContainer.DSSDatasetArtifactContainer>,
    DSSSolvedDiffArtifactContainer<DSSArtifactContainer.DSSSavedModelArtifactContainer>,
    DSSSolvedDiffArtifactContainer<DSSArtifactContainer.DSSRetrievableKnowledgeArtifactContainer>,
    DSSSolvedDiffArtifactContainer<DSSArtifactContainer.DSSSavedModelVersionArtifactContainer>> {
}
