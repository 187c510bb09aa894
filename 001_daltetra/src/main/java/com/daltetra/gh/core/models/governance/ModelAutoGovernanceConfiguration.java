/*
 * Auto-governance settings for a model artifact, holding the single rule applied to its model
 * versions, serialized under the "model" tag.
 */
package com.daltetra.gh.core.models.governance;

public class ModelAutoGovernanceConfiguration extends ArtifactAutoGovernanceConfiguration {

	public static final String TYPE = "model";
	public AutoGovernanceConfiguration modelVersionsConfig;

	/**
	 * Assigns both fields as given; either may be null.
	 */
	public static ModelAutoGovernanceConfiguration build(String artifactId,
	                                                     AutoGovernanceConfiguration modelVersionsConfig) {
		ModelAutoGovernanceConfiguration modelAutoGovernConfiguration = new ModelAutoGovernanceConfiguration();
		modelAutoGovernConfiguration.artifactId = artifactId;
		modelAutoGovernConfiguration.modelVersionsConfig = modelVersionsConfig;

		return modelAutoGovernConfiguration;
	}
}
