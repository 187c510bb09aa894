/*
 * Links a user login to an artifact id.
 */
package com.daltetra.gh.core.models.security.mappings;

public class UserMapping {

    public String artifactId;
    public String userLogin;

    /**
     * The login comes first, then the artifact id; neither value is checked or normalized.
     */
    public static UserMapping build(String userLogin, String artifactId) {
        UserMapping userMapping = new UserMapping();
        userMapping.userLogin = userLogin;
        userMapping.artifactId = artifactId;
        return userMapping;
    }
}
