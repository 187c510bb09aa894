/*
 * Contract for reading, upserting and locking configuration items by id; the custom-page services
 * use it for the "custom-page-order" item.
 */
package com.daltetra.gh.core.services.configuration;

import com.daltetra.gh.core.models.configuration.GovernConfiguration;

import java.io.IOException;

import javax.annotation.Nullable;

public interface IGovernConfigurationDataService {
    GovernConfiguration getConfigurationItem(String configurationItemId) throws IOException;
    /**
     * Marked nullable; the custom page listing checks this result for null before using it.
     */
    @Nullable
    GovernConfiguration getConfigurationItemOrNull(String configurationItemId) throws IOException;

    GovernConfiguration upsertConfigurationItem(GovernConfiguration governConfiguration) throws IOException;

    void lockConfigurationItem(String configurationItemId) throws IOException;
}
