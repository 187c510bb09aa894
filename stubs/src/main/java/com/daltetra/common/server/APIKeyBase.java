// Stand-in for the platform's API key base: id, secret key, label and creation info.
package com.daltetra.common.server;

public abstract class APIKeyBase {
    public String id;
    /** The secret (clear, or "sha256:..." once hashed). */
    public String key;
    public String label;
    public String description;
    public long createdOn;
    public String createdBy;

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    /** Blanks the secret, before the key is sent out. */
    public void redactKeySecret() {
        key = null;
    }
}
