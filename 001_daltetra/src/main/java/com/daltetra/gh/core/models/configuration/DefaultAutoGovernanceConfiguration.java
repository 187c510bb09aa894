/*
 * Holds a governance configuration that pairs an instance auto-governance configuration with a
 * script string, created in one step by a static factory.
 */
package com.daltetra.gh.core.models.configuration;

import com.daltetra.gh.core.models.governance.InstanceAutoGovernanceConfiguration;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class DefaultAutoGovernanceConfiguration extends GovernConfiguration {

    public static final String TYPE = "default-autogovern";

    public InstanceAutoGovernanceConfiguration instanceAutoGovernanceConfiguration;

    public String script;

    /**
     * Both arguments are stored as given, by reference and possibly null, with no validation or
     * copying.
     */
    public static DefaultAutoGovernanceConfiguration build(InstanceAutoGovernanceConfiguration instanceDefaultAutoGovernConfiguration, String script) {
        DefaultAutoGovernanceConfiguration config = new DefaultAutoGovernanceConfiguration();
        config.instanceAutoGovernanceConfiguration = instanceDefaultAutoGovernConfiguration;
        config.script = script;
        return config;
    }
}
