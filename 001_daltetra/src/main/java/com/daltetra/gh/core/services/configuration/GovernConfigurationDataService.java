/*
 * Thin transactional layer over the configuration DAO. It reads one configuration item by id,
 * either required or nullable, upserts an item by choosing create or save based on whether its id
 * already exists, and locks an item by id. Each method is a single delegation, except the upsert,
 * which reads, writes and then reads back.
 */
package com.daltetra.gh.core.services.configuration;

import com.daltetra.gh.core.models.configuration.GovernConfiguration;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.configuration.IGovernConfigurationDAO;

import java.io.IOException;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GovernConfigurationDataService implements IGovernConfigurationDataService {
    @Autowired private IGovernConfigurationDAO governConfigurationDAO;

    @Override
    @GHMandatoryTransaction
    public GovernConfiguration getConfigurationItem(String configurationItemId) throws IOException {
        return governConfigurationDAO.getMandatory(configurationItemId);
    }

    @Override
    @GHMandatoryTransaction
    @Nullable
    public GovernConfiguration getConfigurationItemOrNull(String configurationItemId) throws IOException {
        return governConfigurationDAO.getOrNull(configurationItemId);
    }

    @Override
    @GHMandatoryTransaction
    public GovernConfiguration upsertConfigurationItem(GovernConfiguration governConfiguration) throws IOException {
        // A lookup by the item's own id decides the branch: an existing id goes through save, an
        // unknown one through create.
        GovernConfiguration oldValue = governConfigurationDAO.getOrNull(governConfiguration.getId());

        if(oldValue != null) {
            governConfigurationDAO.save(governConfiguration);
        } else {
            governConfigurationDAO.create(governConfiguration);
        }

        // Returns the item re-read by id rather than the argument, so callers get whatever the DAO
        // holds after the write.
        return governConfigurationDAO.getMandatory(governConfiguration.getId());
    }

    @Override
    @GHMandatoryTransaction
    public void lockConfigurationItem(String configurationItemId) throws IOException {
        governConfigurationDAO.lock(configurationItemId);
    }
}
