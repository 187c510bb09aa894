/*
 * Declares how auto-governance settings are read, resolved, stored and deleted at artifact,
 * project and instance level, plus a check of the caller's govern license and read permission on
 * an artifact. Most operations take the caller's AuthCtx and can throw DKUSecurityException as
 * well as IOException.
 */
package com.daltetra.gh.core.services.governance.config;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.InstanceAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfigurationWithResolvedParent;
import com.daltetra.gh.core.models.governance.EffectiveGovernanceSettings;
import com.daltetra.gh.core.models.governance.InputGovernanceSettings;
import com.daltetra.gh.core.models.governance.ProjectAutoGovernanceConfiguration;

import java.io.IOException;

public interface IAutoGovernanceConfigurationService {

    /**
     * Returns the artifact's own configuration together with its resolved parent, the same type
     * that the artifact upsert returns.
     */
    ArtifactAutoGovernanceConfigurationWithResolvedParent getAutoGovernanceConfigurationWithResolvedParent(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException;

    EffectiveGovernanceSettings getEffectiveConfigurationForArtifact(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException;

    /**
     * This is the only lookup here without an AuthCtx, so its signature carries no caller and
     * cannot throw DKUSecurityException.
     */
    InputGovernanceSettings getInputGovernanceConfiguration(String artifactId) throws IOException;

    void deleteConfigurationForArtifact(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException;

    ArtifactAutoGovernanceConfigurationWithResolvedParent upsertConfigurationForArtifact(AuthCtx authCtx, ArtifactAutoGovernanceConfiguration artifactConfiguration) throws IOException, DKUSecurityException;

    InstanceAutoGovernanceConfiguration getInstanceAutoGovernanceConfiguration(AuthCtx authCtx) throws IOException, DKUSecurityException;

    /**
     * Read-govern (or write-govern when needsWriteGovern) license, then read permission on the artifact.
     */
    /**
     * MANAGE_GOVERN; stores the instance-wide configuration (artifactId must be null).
     */
    ProjectAutoGovernanceConfiguration upsertInstanceAutoGovernConfiguration(AuthCtx authCtx, ProjectAutoGovernanceConfiguration dssProjectAutoGovernConfiguration) throws IOException, DKUSecurityException;

    /**
     * The boolean picks the license level that is required, and callers pass the enriched artifact
     * rather than its ID.
     */
    void checkUserGovernLicenseAndArtifactReadPermissions(AuthCtx authCtx, EnrichedArtifact daltetraItemToGovernEnrichedArtifact, boolean needsWriteGovern) throws IOException, DKUSecurityException;
}
