package com.daltetra.gh.core.services.user_config;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.user_config.SavedArtifactFilterConfiguration;
import com.daltetra.gh.core.models.user_config.UserConfiguration;

import java.io.IOException;

/**
 * User-facing configuration operations; every method checks read-govern license access before
 * touching storage.
 */
public interface IUserConfigurationService {

    /**
     * Fetches user configuration. If no configuration exists, returns a configuration with default values but doesn't persist it
     *
     * @param authCtx the auth context
     * @return The user's configuration
     * @throws IOException If call to storage fails
     */
    UserConfiguration getUserConfiguration(AuthCtx authCtx) throws IOException, DKUSecurityException;

    /**
     * Adds a saved filter to a user's configuration.
     *
     * To do this, the user's configuration will be fetched from storage, the new saved filter will be added and the updated configuration will be stored.
     *
     * @param authCtx the auth context
     * @return Updated user configuration
     * @throws IOException If call to storage fails
     */
    UserConfiguration addPageFilter(AuthCtx authCtx, String pageId, SavedArtifactFilterConfiguration savedArtifactFilterConfiguration) throws IOException, DKUSecurityException;

    /**
     * Edits a saved filter from a user's configuration.
     *
     * To do this, the user's configuration will be fetched from storage, the filter will be updated and the updated configuration will be stored.
     *
     * @param authCtx the auth context
     * @return Updated user configuration
     * @throws IOException If call to storage fails
     */
    UserConfiguration editPageFilter(AuthCtx authCtx, String pageId, SavedArtifactFilterConfiguration savedArtifactFilterConfiguration) throws IOException, DKUSecurityException;

    /**
     * Deletes a single filter for a page.
     *
     * @param authCtx                    the auth context
     * @param pageId                     the id of the page to remove the filter from
     * @param filterConfigurationId      the id of the saved filter configuration
     * @throws IOException If call to storage fails
     */
    void deletePageFilter(AuthCtx authCtx, String pageId, String filterConfigurationId) throws IOException, DKUSecurityException;

}
