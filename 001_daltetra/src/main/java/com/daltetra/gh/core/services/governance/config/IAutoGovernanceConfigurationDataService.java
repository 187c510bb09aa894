/*
 * Declares storage for auto-governance configurations: those pushed directly on a Daltetra
 * artifact, keyed by artifact id, and the single instance-wide one. No method takes an AuthCtx;
 * the configuration service in this package runs its license and permission checks before most
 * calls.
 */
package com.daltetra.gh.core.services.governance.config;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.dss.DSSProjectArtifactsContainer;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfigurationWithSource;
import com.daltetra.gh.core.models.governance.InstanceAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.ProjectAutoGovernanceConfiguration;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;

import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface IAutoGovernanceConfigurationDataService {
    /**
     * Get the AutoGovern configuration pushed directly on the given DSSArtifact (or null)
     */
    @Nullable
    ArtifactAutoGovernanceConfiguration getDSSArtifactAutoGovernConfigurationOrNull(String artifactId) throws IOException;
    /**
     * The configuration service calls this only after checking read access and that the artifact
     * is a Daltetra project or saved model.
     */
    ArtifactAutoGovernanceConfigurationWithSource getEffectiveArtifactAutoGovernConfiguration(String artifactId) throws IOException;
    /**
     * Can include configurations for Daltetra artifacts the caller cannot read. Callers filter
     * these out.
     */
    List<ArtifactAutoGovernanceConfigurationWithSource> getEffectiveConfigurationsForGovernProject(EnrichedArtifact governDaltetraProject) throws IOException;

    @Nonnull
    DSSProjectArtifactsContainer fillArtifactContainerWithEffectiveAutoGovernConfigurations(DSSProjectArtifactsContainer container) throws IOException;

    /**
     * The service validates the configuration and checks create permissions on each changed level
     * before calling this.
     */
    ArtifactAutoGovernanceConfigurationWithSource upsertDSSArtifactAutoGovernConfiguration(
            ArtifactAutoGovernanceConfiguration dssArtifactAutoGovernConfiguration) throws IOException;

    /**
     * Called from the service's write-transaction delete, after its license, read and
     * delete-permission checks.
     */
    @GHMandatoryTransaction
    void deleteDSSArtifactAutoGovernConfiguration(String artifactId) throws IOException;

    @Nonnull
    Stream<ArtifactAutoGovernanceConfiguration> getConfigurationsUsingBPVStream(BlueprintVersionId blueprintVersionId) throws IOException;

    ProjectAutoGovernanceConfiguration upsertInstanceAutoGovernConfiguration(
            ProjectAutoGovernanceConfiguration dssProjectAutoGovernConfiguration) throws IOException;
    /**
     * The service treats this as the last fallback when a level's configuration is missing or
     * INHERIT.
     */
    InstanceAutoGovernanceConfiguration getInstanceAutoGovernConfiguration() throws IOException;
}
