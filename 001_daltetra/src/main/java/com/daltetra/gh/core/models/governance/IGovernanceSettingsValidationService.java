/*
 * Contract for the two governance validation checks, implemented by
 * GovernanceSettingsValidationService in this package.
 */
package com.daltetra.gh.core.models.governance;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;

import java.io.IOException;

/**
 * Validation hooks for governing a Daltetra item. Both methods signal rejection by throwing.
 */
public interface IGovernanceSettingsValidationService {
    /**
     * Also declares security and license-limit exceptions, which callers must handle even though
     * the implementation in this package declares only IOException.
     */
    void validateFromManualGovern(
        EnrichedArtifact daltetraItemToGovern,
        InputGovernanceSettings inputGovernanceSettings
    ) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;

    void validateInputSettings(
        EnrichedArtifact daltetraItemToGovern,
        InputGovernanceSettings inputGovernanceSettings
    ) throws IOException;
}
