/*
 * User-configuration storage keyed by String via the generic item DAO, adding a page-id lookup
 * that also locks the matching configurations.
 */
package com.daltetra.gh.core.storage.user_config;

import com.daltetra.gh.core.models.user_config.UserConfiguration;
import com.daltetra.gh.core.storage.IItemBasedDAO;

import java.io.IOException;
import java.util.List;

public interface IUserConfigurationDAO extends IItemBasedDAO<String, UserConfiguration, UserConfiguration> {
    List<UserConfiguration> getAndLockConfigWithPageId(final String pageId) throws IOException;
}
