/*
 * Base for API keys that carry a user to impersonate, with accessors for the inherited key string.
 */
package com.daltetra.gh.security.model;

import com.daltetra.dip.security.model.PublicAPIKey;

public abstract class ConfigurablePublicAPIKey extends PublicAPIKey {
    /**
     * user used when impersonating a user
     */
    public String dssUserForImpersonation;


    public ConfigurablePublicAPIKey() {
        super();
    }

    public ConfigurablePublicAPIKey(String key) {
        super();
        super.key = key;
    }

    public ConfigurablePublicAPIKey(ConfigurablePublicAPIKey key) {
        // The parent copy constructor copies the inherited fields, then the impersonation user is
        // copied.
        super(key);
        this.dssUserForImpersonation = key.dssUserForImpersonation;
    }

    public void setKey(String key) {
        super.key = key;
    }

    public String getKey() {
        return super.key;
    }

    /**
     * Defaults to false. Subclasses override this to grant admin status.
     */
    public boolean isGlobalAdmin() {
        return false;
    }
}
