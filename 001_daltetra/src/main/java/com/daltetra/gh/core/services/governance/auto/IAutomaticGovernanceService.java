/*
 * Declares the single entry point that applies automatic governance to the artifacts created by a
 * DSS project synchronization.
 */
package com.daltetra.gh.core.services.governance.auto;

import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;

import java.io.IOException;

public interface IAutomaticGovernanceService {
    void handleAfterSyncAutoGovernance(DSSProjectArtifactsContainer unfilteredSyncedDSSProjectArtifacts) throws IOException;
}
