/*
 * Validates a blueprint's permission rules in two phases. First the visit methods check the
 * blueprint id, remember it and collect every role id named by a rule. Then validateReferences
 * looks them up through the DAOs. visit(BlueprintPermissions) must run before validateReferences,
 * because only that method sets blueprintId.
 */
package com.daltetra.gh.core.services.validation.validators;

import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.models.roles.permissions.PermissionsItem;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.blueprints.IBlueprintDAO;
import com.daltetra.gh.core.storage.roles.IRoleDAO;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.visitors.IBlueprintPermissionsVisitor;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class BlueprintPermissionsValidator implements IBlueprintPermissionsVisitor {

    /**
     * A set, so a role named by several rules is looked up only once.
     */
    private final Set<String> roles = new HashSet<>();

    // vars that can be stored after visit
    private String blueprintId;

    public BlueprintPermissionsValidator() {
    }

    @Override
    public void visit(BlueprintPermissions blueprintPermissions) {
        // validate values
        if (!IdentifiersUtils.isValidBlueprintId(blueprintPermissions.blueprintId)) {
            throw new ValidationException("Invalid blueprint ID: " + blueprintPermissions.blueprintId);
        }

        blueprintId = blueprintPermissions.blueprintId;
    }

    @Override
    public void visit(String roleId, PermissionsItem value) {
        roles.add(roleId);
    }

    /**
     * A missing blueprint throws NotFoundException, while a missing role throws
     * ValidationException. Roles are checked one at a time, and the first missing one stops the
     * loop.
     */
    public void validateReferences(IBlueprintDAO blueprintDAO, IRoleDAO roleDAO) throws IOException {

        // Check for dependencies
        if (!blueprintDAO.exists(blueprintId)) {
            throw new NotFoundException("Blueprint not found: " + blueprintId);
        }

        for (String roleId : roles) {
            if (!roleDAO.exists(roleId)) {
                throw new ValidationException("Role " + roleId + " assigned in a rule of blueprint ID " + blueprintId + " doesn't exist");
            }
        }
    }
}
