/*
 * Carries one artifact's auto-governance configuration next to three views of its parent: the
 * parent's resolved configuration, the parent's configuration as given, and the source that parent
 * configuration came from. The artifact's own configuration is the only field marked nullable.
 */
package com.daltetra.gh.core.models.governance;

import com.daltetra.j2ts.annotations.UIModel;

import javax.annotation.Nullable;

@UIModel
public class ArtifactAutoGovernanceConfigurationWithResolvedParent {
    public String artifactId;

    public ArtifactAutoGovernanceConfiguration resolvedParentArtifactAutoGovernanceConfiguration;

    public ArtifactAutoGovernanceConfiguration parentArtifactAutoGovernanceConfiguration;

    public AutoGovernanceConfigurationSource parentArtifactAutoGovernanceConfigurationSource;

    @Nullable
    public ArtifactAutoGovernanceConfiguration artifactAutoGovernanceConfiguration;

    public static ArtifactAutoGovernanceConfigurationWithResolvedParent build(
            String artifactId,
            ArtifactAutoGovernanceConfiguration resolvedParentArtifactAutoGovernanceConfiguration,
            ArtifactAutoGovernanceConfiguration parentArtifactAutoGovernanceConfiguration,
            AutoGovernanceConfigurationSource parentArtifactAutoGovernanceConfigurationSource,
            @Nullable ArtifactAutoGovernanceConfiguration artifactAutoGovernanceConfiguration) {
        ArtifactAutoGovernanceConfigurationWithResolvedParent o = new ArtifactAutoGovernanceConfigurationWithResolvedParent();
        o.artifactId = artifactId;
        o.resolvedParentArtifactAutoGovernanceConfiguration = resolvedParentArtifactAutoGovernanceConfiguration;
        o.parentArtifactAutoGovernanceConfiguration = parentArtifactAutoGovernanceConfiguration;
        o.parentArtifactAutoGovernanceConfigurationSource = parentArtifactAutoGovernanceConfigurationSource;
        o.artifactAutoGovernanceConfiguration = artifactAutoGovernanceConfiguration;
        return o;
    }
}
