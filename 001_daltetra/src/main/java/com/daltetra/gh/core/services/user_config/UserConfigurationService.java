/*
 * Manages a user's saved advanced filters per page, always acting on the configuration of the
 * caller named by the auth context. Every public method first passes a read-govern license check.
 * Each write method then locks the user's configuration, reads it, changes one page's filter map
 * and upserts it through the data service. When nothing is stored, reads fall back to a new,
 * unsaved default configuration, so a first-time user can still add a filter. Add and edit
 * validate the filter first, and only add also requires the custom page to exist.
 */
package com.daltetra.gh.core.services.user_config;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.gh.core.models.user_config.PageConfiguration;
import com.daltetra.gh.core.models.user_config.SavedArtifactFilterConfiguration;
import com.daltetra.gh.core.models.user_config.UserConfiguration;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.IUserConfigurationValidationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.custom_pages.ICustomPageDAO;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserConfigurationService implements IUserConfigurationService {

    @Autowired
    private IUserConfigurationDataService userConfigurationDataService;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    @Autowired
    private IUserConfigurationValidationService userConfigValidationService;

    @Autowired
    private ICustomPageDAO customPageDAO;

    @Override
    @GHReadonlyTransaction
    public UserConfiguration getUserConfiguration(AuthCtx authCtx) throws IOException, DKUSecurityException {
        // The same read-govern check is the only license gate in all four public methods, the
        // writes included.
        licenseEnforcementService.checkReadGovernAllowed(authCtx);

        String userIdentifier = authCtx.getIdentifier();
        return getUserConfiguration_NoLicenseCheck(userIdentifier);
    }

    /**
     * Used by every public method after its own license check, so it skips the check. A null from
     * the data service becomes a new UserConfiguration for the identifier, which is not saved
     * here.
     */
    private UserConfiguration getUserConfiguration_NoLicenseCheck(String userIdentifier) throws IOException {
        // orElse evaluates its argument eagerly, so a default UserConfiguration is built on every
        // call even when a stored one is found.
        return Optional.ofNullable(userConfigurationDataService.getUserConfigurationOrNull(userIdentifier))
                .orElse(new UserConfiguration(userIdentifier));
    }

    @Override
    @GHWriteTransaction
    public UserConfiguration addPageFilter(AuthCtx authCtx, String pageId, SavedArtifactFilterConfiguration savedArtifactFilterConfiguration) throws IOException, DKUSecurityException {
        licenseEnforcementService.checkReadGovernAllowed(authCtx);
        userConfigValidationService.validateFilterConfiguration(savedArtifactFilterConfiguration);
        // Only add checks that the page exists; edit and delete work from whatever page ids the
        // stored configuration already holds.
        if (!customPageDAO.exists(pageId)) {
            throw new NotFoundException("Cannot find customPage: " + pageId);
        }
        String userIdentifier = authCtx.getIdentifier();

        // The lock comes before the read, so the read, change and upsert all happen after this id
        // is locked; the upsert locks the same id again.
        userConfigurationDataService.lockUserConfiguration(userIdentifier);

        UserConfiguration userConfig = getUserConfiguration_NoLicenseCheck(userIdentifier);

        // A page that is absent or has an empty filter map gets a new PageConfiguration, replacing
        // the whole page object and not only its filters.
        if (!userConfig.pages.containsKey(pageId) || userConfig.pages.get(pageId).advancedFilters.isEmpty()) {
            userConfig.pages.put(pageId, new PageConfiguration());
        }

        Map<String, SavedArtifactFilterConfiguration> selectedPageFilters = userConfig.pages.get(pageId).advancedFilters;
        // Ids must be unique per page: adding "f1" twice throws ValidationException on the second
        // call, and nothing is upserted.
        if (selectedPageFilters.containsKey(savedArtifactFilterConfiguration.id)) {
            throw new ValidationException("Page `" + pageId + "` already contains filter with id: " + savedArtifactFilterConfiguration.id);
        }
        selectedPageFilters.put(savedArtifactFilterConfiguration.id, savedArtifactFilterConfiguration);
        // Returns the configuration re-read after the upsert.
        return userConfigurationDataService.upsertUserConfiguration(userConfig);
    }

    @Override
    @GHWriteTransaction
    public UserConfiguration editPageFilter(AuthCtx authCtx, String pageId, SavedArtifactFilterConfiguration savedArtifactFilterConfiguration) throws IOException, DKUSecurityException {
        licenseEnforcementService.checkReadGovernAllowed(authCtx);
        userConfigValidationService.validateFilterConfiguration(savedArtifactFilterConfiguration);
        String userIdentifier = authCtx.getIdentifier();

        userConfigurationDataService.lockUserConfiguration(userIdentifier);

        UserConfiguration userConfig = getUserConfiguration_NoLicenseCheck(userIdentifier);
        // Edit needs the page to exist with at least one filter; otherwise it throws
        // ValidationException instead of creating anything.
        if (!userConfig.pages.containsKey(pageId) || userConfig.pages.get(pageId).advancedFilters.isEmpty()) {
            throw new ValidationException("Page `" + pageId + "` does not contain filters to edit");
        }

        Map<String, SavedArtifactFilterConfiguration> selectedPageFilters = userConfig.pages.get(pageId).advancedFilters;
        if (!selectedPageFilters.containsKey(savedArtifactFilterConfiguration.id)) {
            throw new ValidationException("Page `" + pageId + "` does not contain filter with id: " + savedArtifactFilterConfiguration.id);
        }
        // The new object replaces the stored one under the same id, so none of the old filter's
        // fields are kept.
        selectedPageFilters.put(savedArtifactFilterConfiguration.id, savedArtifactFilterConfiguration);
        return userConfigurationDataService.upsertUserConfiguration(userConfig);
    }

    @Override
    @GHWriteTransaction
    public void deletePageFilter(AuthCtx authCtx, String pageId, String filterConfigurationId) throws IOException, DKUSecurityException {
        licenseEnforcementService.checkReadGovernAllowed(authCtx);
        String userIdentifier = authCtx.getIdentifier();

        userConfigurationDataService.lockUserConfiguration(userIdentifier);

        UserConfiguration userConfig = getUserConfiguration_NoLicenseCheck(userIdentifier);
        // Uses the same page check as edit, so deleting from a page with no filters is an error,
        // not a no-op.
        if (!userConfig.pages.containsKey(pageId) || userConfig.pages.get(pageId).advancedFilters.isEmpty()) {
            throw new ValidationException("Page `" + pageId + "` does not contain filters to delete");
        }
        Map<String, SavedArtifactFilterConfiguration> selectedPageFilters = userConfig.pages.get(pageId).advancedFilters;
        if (!selectedPageFilters.containsKey(filterConfigurationId)) {
            throw new ValidationException("Cannot find filter `" + filterConfigurationId +
                    "` to delete on page: `" + pageId + "`");
        }
        // Removing the last filter leaves the page entry with an empty map; a later add then
        // replaces that page with a new PageConfiguration.
        selectedPageFilters.remove(filterConfigurationId);
        // The upserted configuration is not returned, since this method returns void.
        userConfigurationDataService.upsertUserConfiguration(userConfig);
    }
}
