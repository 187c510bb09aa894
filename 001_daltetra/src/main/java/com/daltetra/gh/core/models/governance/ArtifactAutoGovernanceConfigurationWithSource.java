/*
 * Pairs an artifact's auto-governance configuration with which level it came from: the artifact
 * itself, its project or the instance. build only assigns both fields, so callers decide which
 * source applies.
 */
package com.daltetra.gh.core.models.governance;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

@UIModel
public class ArtifactAutoGovernanceConfigurationWithSource {
    @UINullable
    public ArtifactAutoGovernanceConfiguration artifactAutoGovernanceConfiguration;
    /**
     * Tells consumers whether the settings are the artifact's own or inherited.
     */
    public AutoGovernanceConfigurationSource autoGovernanceConfigurationSource;

    public static ArtifactAutoGovernanceConfigurationWithSource build(
            ArtifactAutoGovernanceConfiguration artifactAutoGovernanceConfiguration,
            AutoGovernanceConfigurationSource autoGovernanceConfigurationSource
    ) {
        ArtifactAutoGovernanceConfigurationWithSource artifactAutoGovernanceConfigurationWithSource = new ArtifactAutoGovernanceConfigurationWithSource();
        artifactAutoGovernanceConfigurationWithSource.artifactAutoGovernanceConfiguration = artifactAutoGovernanceConfiguration;
        artifactAutoGovernanceConfigurationWithSource.autoGovernanceConfigurationSource = autoGovernanceConfigurationSource;
        return artifactAutoGovernanceConfigurationWithSource;
    }
}
