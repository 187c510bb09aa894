package com.daltetra.gh.core.services.validation.validators;

import com.daltetra.gh.core.models.roles.Role;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.visitors.IRoleVisitor;

import org.apache.commons.lang3.StringUtils;

/**
 * Validator class for roles.
 * This class can directly throw validation exceptions when it encounters something wrong 
 * in the role it visits.
 */
public class RoleValidator implements IRoleVisitor {
    
    @Override
    public void visit(Role role) {
        // The ID is checked before the label, so an invalid ID is reported even when the label is
        // also blank.
        if (!IdentifiersUtils.isValidRoleId(role.id)) {
            throw new ValidationException("Invalid role ID: " + role.id);
        }
        if (StringUtils.isBlank(role.label)) {
            throw new ValidationException("Role label cannot be blank for role with ID: " + role.id);
        }
    }
    
}
