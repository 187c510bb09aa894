package com.daltetra.gh.core.services.governance.manual;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.governance.ManualGovernanceSettings;

import java.io.IOException;

/**
 * Entry point for governing one Daltetra item from settings chosen by a user.
 */
public interface IManualGovernanceService {
    /**
     * Throws LicenseLimitException when the license does not cover the item's kind.
     */
    void governArtifactFromUserInput(AuthCtx authCtx, String daltetraItemArtifactId, ManualGovernanceSettings manualGovernanceSettings) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;
}
