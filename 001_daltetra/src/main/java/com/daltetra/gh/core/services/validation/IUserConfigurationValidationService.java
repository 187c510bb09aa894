package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.user_config.SavedArtifactFilterConfiguration;

import java.io.IOException;

/**
 * Checks saved filters before they are stored in a user's configuration.
 */
public interface IUserConfigurationValidationService {


    /**
     * Validates a SavedFilterConfiguration to make sure it doesn't contain invalid properties.
     *
     * @param filterConfig The SavedFilterConfiguration to validate
     * @throws ValidationException If the filter is not valid
     */
    void validateFilterConfiguration(SavedArtifactFilterConfiguration filterConfig) throws IOException;

}
