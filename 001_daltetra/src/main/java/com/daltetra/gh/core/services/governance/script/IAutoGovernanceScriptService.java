package com.daltetra.gh.core.services.governance.script;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.governance.AutoGovernanceScriptOutput;

import java.io.IOException;

/**
 * Service that decides, by script, how a Daltetra artifact is auto-governed.
 */
public interface IAutoGovernanceScriptService {

    /**
     * Runs the auto-governance script on the artifact when the license is advanced
     *
     * @param enrichedArtifact The enriched artifact passed to the script to determine the governance action
     */
    AutoGovernanceScriptOutput runScriptOnArtifactIfAdvancedLicense(EnrichedArtifact enrichedArtifact, boolean isAdvancedLicense) throws IOException;
}
