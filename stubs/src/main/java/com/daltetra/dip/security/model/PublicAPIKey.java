// Stand-in for the platform's public API key base (personal and global keys extend it).
package com.daltetra.dip.security.model;

import com.daltetra.common.server.APIKeyBase;

public abstract class PublicAPIKey extends APIKeyBase {
    /** Epoch millis after which the key is refused; 0 = never expires. */
    public long expiresOn = 0;

    protected PublicAPIKey() {
    }

    protected PublicAPIKey(PublicAPIKey other) {
        this.id = other.id;
        this.key = other.key;
        this.label = other.label;
        this.description = other.description;
        this.createdOn = other.createdOn;
        this.createdBy = other.createdBy;
        this.expiresOn = other.expiresOn;
    }

    public abstract PublicAPIKey deepCopy();
}
