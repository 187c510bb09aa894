/*
 * Governance configuration that wraps a single ProjectAutoGovernanceConfiguration and is created
 * through the static factory.
 */
package com.daltetra.gh.core.models.configuration;

import com.daltetra.gh.core.models.governance.ProjectAutoGovernanceConfiguration;

public class DefaultAutoGovernConfiguration extends GovernConfiguration {

    public static final String TYPE = "default-autogovern";

    public ProjectAutoGovernanceConfiguration instanceConfiguration;

    public static DefaultAutoGovernConfiguration build(ProjectAutoGovernanceConfiguration instanceConfiguration) {
        DefaultAutoGovernConfiguration config = new DefaultAutoGovernConfiguration();
        // The object is stored by reference, so later changes made by the caller show through. A
        // null argument leaves the field null.
        config.instanceConfiguration = instanceConfiguration;

        return config;
    }
}
