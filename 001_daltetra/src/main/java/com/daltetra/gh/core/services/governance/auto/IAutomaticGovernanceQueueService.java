/*
 * Declares the single entry point for queuing synced project artifacts for automatic governance,
 * together with their action type and an owner that may be null.
 */
package com.daltetra.gh.core.services.governance.auto;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;
import com.daltetra.gh.core.models.history.ActionType;

import javax.annotation.Nullable;

public interface IAutomaticGovernanceQueueService {

    void addToQueueWithContext(DSSProjectArtifactsContainer dssProjectArtifactsContainer,
                               ActionType actionType,
                               @Nullable AuthCtx owner);

}
