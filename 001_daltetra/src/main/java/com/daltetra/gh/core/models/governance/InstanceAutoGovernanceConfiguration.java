/*
 * Holds four auto-governance settings in one instance-level object: one each for projects,
 * bundles, models and model versions. Callers create it through a static factory.
 */
package com.daltetra.gh.core.models.governance;

public class InstanceAutoGovernanceConfiguration extends ArtifactAutoGovernanceConfiguration {

    /**
     * Type tag for this kind of artifact configuration.
     */
    public static final String TYPE = "instance";

    /**
     * Each field starts as a default configuration, so a directly constructed object has no null
     * settings.
     */
    public AutoGovernanceConfiguration projectsConfig = new AutoGovernanceConfiguration();

    public AutoGovernanceConfiguration bundlesConfig = new AutoGovernanceConfiguration();

    public AutoGovernanceConfiguration modelsConfig = new AutoGovernanceConfiguration();

    public AutoGovernanceConfiguration modelVersionsConfig = new AutoGovernanceConfiguration();

    /**
     * Private, so outside code can only create instances through build.
     */
    private InstanceAutoGovernanceConfiguration() {
    }

    /**
     * Stores the given references in place of the defaults, and a null argument leaves that field
     * null.
     */
    static public InstanceAutoGovernanceConfiguration build(AutoGovernanceConfiguration projectsConfig, AutoGovernanceConfiguration bundlesConfig, AutoGovernanceConfiguration modelsConfig, AutoGovernanceConfiguration modelVersionsConfig) {
        InstanceAutoGovernanceConfiguration instanceAutoGovernanceConfiguration = new InstanceAutoGovernanceConfiguration();
        instanceAutoGovernanceConfiguration.projectsConfig = projectsConfig;
        instanceAutoGovernanceConfiguration.bundlesConfig = bundlesConfig;
        instanceAutoGovernanceConfiguration.modelsConfig = modelsConfig;
        instanceAutoGovernanceConfiguration.modelVersionsConfig = modelVersionsConfig;
        return instanceAutoGovernanceConfiguration;
    }

}
