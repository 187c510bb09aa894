package com.daltetra.gh.core.services.governance.config;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.InstanceAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfigurationWithResolvedParent;
import com.daltetra.gh.core.models.governance.EffectiveGovernanceSettings;
import com.daltetra.gh.core.models.governance.InputGovernanceSettings;

import java.io.IOException;

/**
 * Permission-checked access to per-artifact auto-governance settings.
 * getInputGovernanceConfiguration is the only method that takes no auth context.
 */
public interface IAutoGovernanceConfigurationService {

    ArtifactAutoGovernanceConfigurationWithResolvedParent getAutoGovernanceConfigurationWithResolvedParent(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException;

    EffectiveGovernanceSettings getEffectiveConfigurationForArtifact(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException;

    InputGovernanceSettings getInputGovernanceConfiguration(String artifactId) throws IOException;

    void deleteConfigurationForArtifact(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException;

    ArtifactAutoGovernanceConfigurationWithResolvedParent upsertConfigurationForArtifact(AuthCtx authCtx, ArtifactAutoGovernanceConfiguration artifactConfiguration) throws IOException, DKUSecurityException;

    InstanceAutoGovernanceConfiguration getInstanceAutoGovernanceConfiguration(AuthCtx authCtx) throws IOException, DKUSecurityException;
}
