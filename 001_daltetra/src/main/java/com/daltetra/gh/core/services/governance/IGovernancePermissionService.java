/*
 * Contract for the governance permission checks. It includes a yes-or-no test for create
 * permission on any version of a blueprint, and two checks that throw when a caller may not change
 * an artifact's auto-governance configuration or govern it with the given settings. The last check
 * can also fail on license limits.
 */
package com.daltetra.gh.core.services.governance;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.InputGovernanceSettings;

import java.io.IOException;

public interface IGovernancePermissionService {
    /**
     * Returns a boolean rather than throwing, so callers choose the error to raise when it is
     * false.
     */
    boolean hasAtLeastOneBPVWithCreatePermission(AuthCtx authCtx, String blueprintId) throws IOException;

    void checkUserCanModifyGovernanceConfiguration(AuthCtx authCtx,
                                                   ArtifactAutoGovernanceConfiguration pushedConfiguration) throws IOException, DKUSecurityException;

    void validateArtifactAutoConfigPermission(AuthCtx authCtx,
                                              InputGovernanceSettings inputGovernanceSettings,
                                              EnrichedArtifact daltetraItemToGovern) throws DKUSecurityException, IOException, LimitsStatusComputer.LicenseLimitException;
}
