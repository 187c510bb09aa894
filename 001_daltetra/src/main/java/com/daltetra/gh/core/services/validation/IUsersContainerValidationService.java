/*
 * Contract for checking the users containers gathered during validation. There are two variants:
 * one only checks, and the other also takes a validation config and returns an extraction.
 */
package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.security.UsersContainersExtraction;
import com.daltetra.gh.core.models.security.UsersContainersValidationConfig;

import java.io.IOException;

public interface IUsersContainerValidationService {
    /**
     * Validates that all objects referenced by UsersContainersExtraction exist
     */
    void validate(UsersContainersExtraction usersContainersExtraction) throws IOException;

    /**
     * SignoffsValidationService treats the returned extraction as the set of containers to remove
     * from the configuration.
     */
    UsersContainersExtraction validate(UsersContainersExtraction usersContainersExtraction, UsersContainersValidationConfig usersContainersValidationConfig) throws IOException;
}
