/*
 * Declares the administrative operations on instance-wide auto-governance settings: upserting the
 * instance project configuration, and reading or upserting the default configuration, each called
 * with the caller's AuthCtx.
 */
package com.daltetra.gh.core.services.governance.config;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.configuration.DefaultAutoGovernanceConfiguration;
import com.daltetra.gh.core.models.governance.ProjectAutoGovernanceConfiguration;

import java.io.IOException;

public interface IAdminAutoGovernanceConfigurationService  {
    ProjectAutoGovernanceConfiguration upsertInstanceAutoGovernConfiguration(
            AuthCtx authCtx,
            ProjectAutoGovernanceConfiguration dssProjectAutoGovernConfiguration)
            throws IOException, DKUSecurityException;

    /**
     * The default configuration is a DefaultAutoGovernanceConfiguration, a distinct type from the
     * ProjectAutoGovernanceConfiguration handled by the upsert above.
     */
    DefaultAutoGovernanceConfiguration getInstanceDefaultAutoGovernConfiguration(AuthCtx authCtx) throws IOException, DKUSecurityException;

    DefaultAutoGovernanceConfiguration upsertInstanceDefaultAutoGovernConfiguration(
            AuthCtx authCtx,
            DefaultAutoGovernanceConfiguration defaultAutoGovernanceConfiguration)
            throws IOException, DKUSecurityException;
}
