/*
 * Validates a saved filter configuration by passing it to the visit method of a new
 * SavedArtifactFilterConfigurationValidator on each call; any failure comes from that validator,
 * as this class adds no checks of its own.
 */
package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.user_config.SavedArtifactFilterConfiguration;
import com.daltetra.gh.core.services.validation.validators.SavedArtifactFilterConfigurationValidator;

import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class UserConfigurationValidationService implements IUserConfigurationValidationService {


    @Override
    public void validateFilterConfiguration(SavedArtifactFilterConfiguration filterConfig) throws IOException{
        SavedArtifactFilterConfigurationValidator validator = new SavedArtifactFilterConfigurationValidator();
        validator.visit(filterConfig);
    }

}
