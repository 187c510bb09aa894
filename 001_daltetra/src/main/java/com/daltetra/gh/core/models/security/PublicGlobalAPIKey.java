/*
 * A plain copy of a ConfigurablePublicAPIKey that carries only its id, label and description.
 */
package com.daltetra.gh.core.models.security;

import com.daltetra.gh.security.model.ConfigurablePublicAPIKey;

public class PublicGlobalAPIKey {
    public String id;
    public String label;
    public String description;

    /**
     * The result shares no link with the source object afterward, and a null source throws
     * NullPointerException.
     */
    public static PublicGlobalAPIKey build(ConfigurablePublicAPIKey globalScopePublicAPIKey) {
        PublicGlobalAPIKey publicGlobalAPIKey = new PublicGlobalAPIKey();
        publicGlobalAPIKey.id = globalScopePublicAPIKey.id;
        publicGlobalAPIKey.label = globalScopePublicAPIKey.label;
        publicGlobalAPIKey.description = globalScopePublicAPIKey.description;
        return publicGlobalAPIKey;
    }
}
