/*
 * Declares two ways to start a governance run, one instance-wide and one for a single artifact ID;
 * both take the caller's AuthCtx and can fail with IOException.
 */
package com.daltetra.gh.core.services.governance;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;

public interface IGovernanceQueueCoordinatorService {
    void triggerInstanceGovernanceRun(AuthCtx authCtx) throws UnauthorizedException, IOException;

    void triggerArtifactGovernanceRun(AuthCtx authCtx, String artifactId) throws DKUSecurityException, IOException;
}
