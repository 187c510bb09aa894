/*
 * Contract for validating artifact auto-governance settings and for confirming that a setting's
 * blueprint version exists.
 */
package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.AutoGovernanceConfiguration;

import java.io.IOException;

public interface IAutomaticConfigurationValidationService {

    /**
     * checkBPVExists turns on the storage lookup for each governed level's blueprint version.
     */
    void validateArtifactAutoGovernanceConfiguration(ArtifactAutoGovernanceConfiguration artifactAutoGovernanceConfiguration, boolean checkBPVExists) throws IOException;

    void validateAutoGovernanceConfigurationBlueprintExists(AutoGovernanceConfiguration artifactAutoGovernanceConfiguration) throws IOException;

}
