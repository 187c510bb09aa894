/*
 * Validates a blueprint's role assignments. The constructor takes the blueprint id from the
 * assignments and passes it to RoleAssignmentsRulesValidator. visit checks the id's format, and
 * the two validate methods confirm through the blueprint DAO that the blueprint and any inherited
 * blueprints exist.
 */
package com.daltetra.gh.core.services.validation.validators;

import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.blueprints.IBlueprintDAO;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.visitors.IBlueprintRoleAssignmentsVisitor;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BlueprintRoleAssignmentsValidator extends RoleAssignmentsRulesValidator implements IBlueprintRoleAssignmentsVisitor {

    // vars that can be stored after visit
    final private String blueprintId;

    public BlueprintRoleAssignmentsValidator(BlueprintRoleAssignments value) {
        super(value.blueprintId);
        blueprintId = value.blueprintId;
    }

    /**
     * The format check reads the visited value's id, while validateBlueprint uses the id captured
     * at construction.
     */
    @Override
    public void visit(BlueprintRoleAssignments value) {
        // validate values
        if (!IdentifiersUtils.isValidBlueprintId(value.blueprintId)) {
            throw new ValidationException("Invalid blueprint ID: " + value.blueprintId);
        }
    }

    public void validateBlueprint(IBlueprintDAO blueprintDAO) throws IOException {
        // Check for dependencies
        if (!blueprintDAO.exists(blueprintId)) {
            throw new NotFoundException("Blueprint not found: " + blueprintId);
        }
    }

    public void validateInheritedBlueprints(IBlueprintDAO blueprintDAO, List<String> inheritedBlueprintIds) throws IOException {
        for (String inheritedBlueprintId : inheritedBlueprintIds) {
            // Blank entries are skipped rather than reported, so an empty list or a list of blanks
            // passes. The first non-blank id the DAO does not find throws NotFoundException.
            if (StringUtils.isNotBlank(inheritedBlueprintId) && !blueprintDAO.exists(inheritedBlueprintId)) {
                throw new NotFoundException("Inherited blueprint ID not found: " + inheritedBlueprintId);
            }
        }
    }
}
