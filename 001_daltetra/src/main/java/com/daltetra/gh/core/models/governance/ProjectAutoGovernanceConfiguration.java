/*
 * Auto-governance settings for a project artifact, with separate rules for its bundles, models and
 * model versions, serialized under the "project" tag.
 */
package com.daltetra.gh.core.models.governance;

public class ProjectAutoGovernanceConfiguration extends ArtifactAutoGovernanceConfiguration {

	public static final String TYPE = "project";

	/**
	 * Each config is independent; a null entry means no rule is given for that child kind.
	 */
	public AutoGovernanceConfiguration bundlesConfig;
	public AutoGovernanceConfiguration modelsConfig;
	public AutoGovernanceConfiguration modelVersionsConfig;

	/**
	 * Private, so code outside the class creates instances through build.
	 */
	private ProjectAutoGovernanceConfiguration() {
	}

	/**
	 * Stores the four arguments as given, without checks or defaults.
	 */
	public static ProjectAutoGovernanceConfiguration build(String artifactId,
	                                                       AutoGovernanceConfiguration bundlesConfig,
	                                                       AutoGovernanceConfiguration modelsConfig,
	                                                       AutoGovernanceConfiguration modelVersionsConfig) {
		ProjectAutoGovernanceConfiguration projectAutoGovernanceConfiguration = new ProjectAutoGovernanceConfiguration();
		projectAutoGovernanceConfiguration.artifactId = artifactId;
		projectAutoGovernanceConfiguration.bundlesConfig = bundlesConfig;
		projectAutoGovernanceConfiguration.modelsConfig = modelsConfig;
		projectAutoGovernanceConfiguration.modelVersionsConfig = modelVersionsConfig;

		return projectAutoGovernanceConfiguration;
	}

}
