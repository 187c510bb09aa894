/*
 * Contract for signoff checks. One method checks a signoff. The other checks a signoff
 * configuration and then alters it, based on a validation config for its users containers.
 */
package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.security.UsersContainersValidationConfig;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;

import java.io.IOException;

public interface ISignoffsValidationService {
    void validateSignoff(Signoff signoff) throws IOException;

    void validateSignoffConfigurationAndFixUsersContainers(SignoffConfiguration signoffConfiguration, UsersContainersValidationConfig usersContainersValidationConfig) throws IOException;
}
