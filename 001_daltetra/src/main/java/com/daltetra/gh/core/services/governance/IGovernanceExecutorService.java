/*
 * Contract for applying input governance settings to the artifact with the given id and returning
 * a GovernanceResult, with a commit flag chosen by the caller.
 */
package com.daltetra.gh.core.services.governance;

import com.daltetra.gh.core.models.governance.GovernanceResult;
import com.daltetra.gh.core.models.governance.InputGovernanceSettings;

import java.io.IOException;

public interface IGovernanceExecutorService {
    GovernanceResult applyGovernanceSettingsToArtifact(
            String granularArtifactId,
            InputGovernanceSettings inputGovernanceSettings,
            boolean commit) throws IOException;
}
