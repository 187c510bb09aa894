/*
 * Links a global API key id to an artifact id.
 */
package com.daltetra.gh.core.models.security.mappings;

public class GlobalAPIKeyMapping {

    public String artifactId;
    public String apiKeyId;

    /**
     * The key id comes first and the artifact id second, the reverse of the order the fields are
     * declared in.
     */
    public static GlobalAPIKeyMapping build(String apiKeyId, String artifactId) {
        GlobalAPIKeyMapping globalAPIKeyMapping = new GlobalAPIKeyMapping();
        globalAPIKeyMapping.apiKeyId = apiKeyId;
        globalAPIKeyMapping.artifactId = artifactId;
        return globalAPIKeyMapping;
    }
}
