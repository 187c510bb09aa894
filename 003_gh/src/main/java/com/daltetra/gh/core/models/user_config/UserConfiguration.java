/*
 * Keeps one user's settings per page in a map keyed by page, and exposes only the user identifier
 * for logging.
 */
package com.daltetra.gh.core.models.user_config;

import com.daltetra.dip.logging.LoggableAPIResource;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Represents a configuration of the application (configured by a specific user)
 */
@UIModel
public class UserConfiguration implements LoggableAPIResource {

    /**
     * The user identifier
     */
    public String userIdentifier;

    /**
     * The page configurations of the user
     */
    public Map<String, PageConfiguration> pages = new HashMap<>();

    /**
     * Only the identifier is taken here; pages starts as an empty mutable map rather than null.
     */
    public UserConfiguration(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UserConfiguration that)) return false;
        // Configurations match only when the identifier and every page entry are equal, in any
        // order.
        return Objects.equals(userIdentifier, that.userIdentifier)
                && Objects.equals(pages, that.pages);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userIdentifier, pages);
    }

    public Map<String, Object> getLoggableIdentifiers() {
        // Logs just the identifier, never the page contents, as an immutable one-entry map.
        return Collections.singletonMap("userIdentifier", userIdentifier);
    }

}
