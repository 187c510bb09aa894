/*
 * Fixes the deployer container's four type parameters to solved-diff wrappers of the matching
 * deployer artifact kinds, so duplicate checks key on each wrapped container's identifier.
 */
package com.daltetra.gh.core.models.dss;

public class DSSSolvedDiffDeployerArtifactsContainer extends AbstractDSSDeployerArtifactsContainer<
    DSSSolvedDiffArtifactContainer<DSSArtifactContainer.DSSAPIDeployerInfraArtifactContainer>,
    DSSSolvedDiffArtifactContainer<DSSArtifactContainer.DSSAPIDeployerDeploymentArtifactContainer>,
    DSSSolvedDiffArtifactContainer<DSSArtifactContainer.DSSProjectDeployerInfraArtifactContainer>,
    DSSSolvedDiffArtifactContainer<DSSArtifactContainer.DSSProjectDeployerDeploymentArtifactContainer>> {
}
