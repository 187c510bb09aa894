package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.roles.Role;
import com.daltetra.gh.core.services.validation.validators.RoleValidator;

import java.io.IOException;

import org.springframework.stereotype.Service;

/**
 * Validates a role's structure with a new validator for each call.
 */
@Service
public class RoleValidationService implements IRoleValidationService {
    @Override
    public void validateRole(Role role) throws IOException {
        RoleValidator roleValidator = new RoleValidator();
        role.accept(roleValidator);
    }
}
