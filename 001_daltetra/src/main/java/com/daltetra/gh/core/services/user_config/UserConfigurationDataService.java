/*
 * Implements the configuration data operations as thin wrappers over the configuration DAO, using
 * the configuration's user identifier as its id. The write paths call the DAO lock for the id
 * before they check existence and write, so check and write follow a lock on that same id. Upsert
 * and the deletes carry a mandatory-transaction annotation. removeCustomPageId and
 * lockUserConfiguration carry no transaction annotation of their own.
 */
package com.daltetra.gh.core.services.user_config;

import com.daltetra.gh.core.models.user_config.UserConfiguration;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.user_config.IUserConfigurationDAO;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class UserConfigurationDataService implements IUserConfigurationDataService {

    @Autowired
    private IUserConfigurationDAO userConfigurationDAO;

    @Override
    @GHMandatoryTransaction
    public @Nullable UserConfiguration getUserConfigurationOrNull(String userConfId) throws IOException {
        return userConfigurationDAO.getOrNull(userConfId);
    }

    @Override
    @GHMandatoryTransaction
    public UserConfiguration upsertUserConfiguration(UserConfiguration userConf) throws IOException {
        // sync all creation/update on userConfig
        lockUserConfiguration(userConf.userIdentifier);
        // Existence decides between create and save, so one method covers both a user's first save
        // and later ones.
        if (!userConfigurationDAO.exists(userConf.userIdentifier)) {
            userConfigurationDAO.create(userConf);
        } else {
            userConfigurationDAO.save(userConf);
        }
        // Returns the configuration re-read from the DAO, not the argument object.
        return userConfigurationDAO.getMandatory(userConf.userIdentifier);
    }

    @Override
    @GHMandatoryTransaction
    public void deleteUserConfiguration(String userConfId) throws IOException {
        // Unlike deleteUserConfigurationIfExists, this deletes without first checking that the id
        // exists.
        userConfigurationDAO.lock(userConfId);

        userConfigurationDAO.delete(userConfId);
    }

    @Override
    @GHMandatoryTransaction
    public void deleteUserConfigurationIfExists(String userConfId) throws IOException {
        userConfigurationDAO.lock(userConfId);
        // A missing id is skipped here instead of being passed to delete.
        if (userConfigurationDAO.exists(userConfId)) {
            userConfigurationDAO.delete(userConfId);
        }
    }

    @Override
    public void removeCustomPageId(String pageId) throws IOException {
        // The DAO returns the configurations that reference the page already locked, so each is
        // edited and saved with no separate lock call.
        List<UserConfiguration> lockedConfigWithPageId = userConfigurationDAO.getAndLockConfigWithPageId(pageId);
        for (UserConfiguration uc : lockedConfigWithPageId) {
            // Drops the whole page entry by key, including any saved filters it held.
            uc.pages.remove(pageId);
            userConfigurationDAO.save(uc);
        }
    }

    @Override
    public void lockUserConfiguration(String userConfId) throws IOException {
        userConfigurationDAO.lock(userConfId);
    }

}
