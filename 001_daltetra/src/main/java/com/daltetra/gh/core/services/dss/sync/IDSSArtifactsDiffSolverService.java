package com.daltetra.gh.core.services.dss.sync;

import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.gh.core.models.dss.DSSDeployerArtifactsContainer;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;

import java.io.IOException;
import java.util.List;

/**
 * Service responsible for dealing with DSS Artifacts and DSS API objects diffs.
 */
public interface IDSSArtifactsDiffSolverService {
    /**
     * Compares the old and new project item artifacts to spot the difference between them.
     *
     * @param oldArtifacts The DSS Project Artifacts as they were before.
     * @param newArtifacts The new DSS Project Artifacts.
     * @return The diff between these artifacts.
     */
    DSSArtifactsDiffSolverService.DiffResult<DSSProjectArtifactsContainer> diffOldAndNewProjectItemsArtifacts(DSSProjectArtifactsContainer oldArtifacts, DSSProjectArtifactsContainer newArtifacts) throws IOException;

    /**
     * Compares the old and new deployer artifacts to spot the difference between them.
     *
     * @param oldArtifacts The DSS Deployer Artifacts as they were before.
     * @param newArtifacts The new DSS Deployer Artifacts.
     * @return The diff between these artifacts.
     */
    DSSArtifactsDiffSolverService.DiffResult<DSSDeployerArtifactsContainer> diffOldAndNewDeployerArtifacts(DSSDeployerArtifactsContainer oldArtifacts, DSSDeployerArtifactsContainer newArtifacts) throws IOException;

    /**
     * Compares the old and new project identifier lists to spot the difference between them.
     *
     * @param oldProjectIdentifiers The DSS Project identifiers as they were before.
     * @param newProjectIdentifiers The new DSS Project identifiers.
     * @return The diff between these lists.
     */
    DSSArtifactsDiffSolverService.ProjectListDiffResult diffProjectList(List<DSSProjectIdentifier> oldProjectIdentifiers, List<DSSProjectIdentifier> newProjectIdentifiers);
}
