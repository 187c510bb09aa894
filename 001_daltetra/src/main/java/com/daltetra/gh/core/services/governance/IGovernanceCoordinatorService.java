/*
 * Contract for governing one artifact, either manually with caller-supplied settings under the
 * caller's AuthCtx, or automatically by id alone. The queue executor calls runAutoGovernance
 * inside a GovernActionContext attached from each queued item.
 */
package com.daltetra.gh.core.services.governance;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.governance.GovernanceResultContainer;
import com.daltetra.gh.core.models.governance.InputGovernanceSettings;

import java.io.IOException;

public interface IGovernanceCoordinatorService {
    GovernanceResultContainer manualGovern(AuthCtx authCtx,
                                           String artifactId,
                                           InputGovernanceSettings inputGovernanceSettings)
            throws LimitsStatusComputer.LicenseLimitException, IOException, DKUSecurityException;

    GovernanceResultContainer runAutoGovernance(String artifactId);
}
