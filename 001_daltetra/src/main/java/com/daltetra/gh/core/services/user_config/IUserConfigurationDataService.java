/*
 * Storage-level operations on per-user configurations keyed by id: nullable lookup, upsert,
 * deletion with or without an existence check, stripping a page id from configurations, and
 * locking.
 */
package com.daltetra.gh.core.services.user_config;

import com.daltetra.gh.core.models.user_config.UserConfiguration;

import java.io.IOException;

import javax.annotation.Nullable;

public interface IUserConfigurationDataService {
    /**
     * Returns null rather than throwing when no configuration has this id.
     */
    @Nullable
    UserConfiguration getUserConfigurationOrNull(String userConfId) throws IOException;

    UserConfiguration upsertUserConfiguration(UserConfiguration userConf) throws IOException;

    void deleteUserConfiguration(String userConfId) throws IOException;

    void deleteUserConfigurationIfExists(String userConfId) throws IOException;

    void removeCustomPageId(String pageId) throws IOException;

    void lockUserConfiguration(String userConfId) throws IOException;
}
