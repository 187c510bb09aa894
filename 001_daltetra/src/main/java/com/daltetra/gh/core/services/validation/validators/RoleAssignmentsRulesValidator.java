/*
 * Validates role assignment rules as a visitor and gathers data from them for later checks.
 * Visiting a role's rule list records its role ID. Visiting a user, group or API key container
 * checks its key field and adds it to the public usersContainersExtraction. Each criterion is
 * checked for its required field, with the role ID carried into the error messages, and role
 * containers are always refused. Role existence needs the DAO, so validateRoles must be called
 * after all visits, once the roles set is complete.
 */
package com.daltetra.gh.core.services.validation.validators;

import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.roles.assignments.RoleAssignmentsRule;
import com.daltetra.gh.core.models.roles.assignments.criteria.ArtifactExistingFieldValueCriterion;
import com.daltetra.gh.core.models.roles.assignments.criteria.ArtifactExistingStatusCriterion;
import com.daltetra.gh.core.models.roles.assignments.criteria.BlueprintVersionIdCriterion;
import com.daltetra.gh.core.models.security.GlobalAPIKeyUsersContainer;
import com.daltetra.gh.core.models.security.GroupUsersContainer;
import com.daltetra.gh.core.models.security.RoleUsersContainer;
import com.daltetra.gh.core.models.security.UserUsersContainer;
import com.daltetra.gh.core.models.security.UsersContainersExtraction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.roles.IRoleDAO;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.core.visitors.IRoleAssignmentsRulesVisitor;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Validator class for role assignments rules, that collects also the roles used in the visited rules.
 * To validate that the roles assigned in the role assignment rules exist, once visited all rules, 
 * the consumer must all call the method 'validateRoles' with an instance of IRoleDAO.
 * This class can directly throw validation exceptions when it encounters something wrong 
 * in the rules it visits. 
 */
public class RoleAssignmentsRulesValidator implements IRoleAssignmentsRulesVisitor {
    
    /**
     * Identifies the owner of the rules in every error message; it plays no part in the checks
     * themselves.
     */
    protected final String parentId;
    
    public RoleAssignmentsRulesValidator(String parentId) {
        this.parentId = parentId;
    }
    
    /**
     * Role IDs met during visits. Being a set, a role used in several rules is looked up only once
     * in validateRoles.
     */
    private final Set<String> roles = new HashSet<>();
    
    /**
     * Grows with each accepted user, group or API key container, so callers can read every
     * container once the visits are done.
     */
    public final UsersContainersExtraction usersContainersExtraction = new UsersContainersExtraction();

    @Override
    public void visit(String roleId, List<RoleAssignmentsRule> value) {
        // Only the role ID is recorded; the rules in the list are not inspected by this method.
        roles.add(roleId);
    }

    @Override
    public void visit(UserUsersContainer userUsersContainer) {
        ValidatorUtils.validateThat(StringUtils.isNotBlank(userUsersContainer.login), "User login cannot be empty");
        usersContainersExtraction.add(userUsersContainer);
    }

    @Override
    public void visit(GroupUsersContainer groupUsersContainer) {
        ValidatorUtils.validateThat(StringUtils.isNotBlank(groupUsersContainer.groupName), "Group name cannot be empty");
        usersContainersExtraction.add(groupUsersContainer);
    }

    @Override
    public void visit(GlobalAPIKeyUsersContainer globalAPIKeyUsersContainer) {
        ValidatorUtils.validateThat(StringUtils.isNotBlank(globalAPIKeyUsersContainer.globalAPIKeyId), "API Key ID cannot be empty");
        usersContainersExtraction.add(globalAPIKeyUsersContainer);
    }

    @Override
    public void visit(RoleUsersContainer roleUsersContainer) {
        // Thrown whatever the container holds, so any rule that names a role as its users fails.
        throw new ValidationException("Usage of RoleUsersContainer is currently not possible inside RoleAssignmentsRule for " + parentId);
    }

    @Override
    public void visit(String roleId, BlueprintVersionIdCriterion blueprintVersionIdCriterion) {
        if (StringUtils.isBlank(blueprintVersionIdCriterion.versionId)) {
            throw new ValidationException("BlueprintVersionIdCriterion versionId cannot be blank in a criterion of an assignment rule for " + parentId + " and role ID " + roleId);
        }
    }

    @Override
    public void visit(String roleId, ArtifactExistingStatusCriterion artifactExistingStatusCriterion) {
        if (StringUtils.isBlank(artifactExistingStatusCriterion.stepId)) {
            throw new ValidationException("ArtifactExistingStatusCriterion stepId cannot be blank in a criterion of an assignment rule for " + parentId + " and role ID " + roleId);
        }
    }

    @Override
    public void visit(String roleId, ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion) {
        if (StringUtils.isBlank(artifactExistingFieldValueCriterion.fieldId)) {
            throw new ValidationException("ArtifactExistingFieldValueCriterion fieldId cannot be blank in a criterion of an assignment rule for " + parentId + " and role ID " + roleId);
        }
        // Operators that compare with a single value need no check of that value here. List
        // operators need a list, and emptiness operators need no value at all.
        switch(artifactExistingFieldValueCriterion.operator) {
            case EQUALS:
            case NOT_EQUALS:
            case CONTAINS:
            case NOT_CONTAINS:
                break;
            case IN:
            case NOT_IN:
                // The value is read as JSON text and passes only if it becomes a non-empty List.
                // For example, a text holding an array of two IDs passes, while an empty array or
                // a lone string falls through to the throw below.
                Object providedValue = JSON.parse(artifactExistingFieldValueCriterion.value, Object.class);
                if (providedValue instanceof List && !CollectionUtils.isEmpty((List<?>) providedValue)) {
                    break;
                }
                throw new ValidationException("ArtifactExistingFieldValueCriterion value for operator " + artifactExistingFieldValueCriterion.operator + 
                    " must be a non-empty list in a criterion of an assignment rule for " + parentId + " and role ID " + roleId);
            case IS_EMPTY:
            case IS_NOT_EMPTY:
                // Emptiness operators take no operand, so any non-null value is refused and only
                // null passes.
                if (artifactExistingFieldValueCriterion.value != null) {
                    throw new ValidationException("ArtifactExistingFieldValueCriterion value for operator " + artifactExistingFieldValueCriterion.operator + 
                        " must not be set in a criterion of an assignment rule for " + parentId + " and role ID " + roleId);
                }
                break;
            // Catches any operator constant not listed above, so an operator without a case here
            // is rejected.
            default:
                throw new ValidationException("ArtifactExistingFieldValueCriterion operator unknown " + artifactExistingFieldValueCriterion.operator + 
                    " in a criterion of an assignment rule for " + parentId + " and role ID " + roleId);
        }
    }
    
    /**
     * To validate that the roles assigned in the role assignment rules exist, once visited all rules, 
     * this method all must be called with an instance of IRoleDAO.
     * 
     * @param roleDAO The role DAO: an IO exception can occur
     * @throws IOException If IO exception occurs while querying the DB
     * @throws NotFoundException If any role is not found
     */
    public void validateRoles(IRoleDAO roleDAO) throws IOException {
        // Stops at the first role the DAO reports missing. Because the set has no order, which
        // missing role gets named is not fixed when several are absent. With no rule lists
        // visited, the set is empty and the method returns without any query.
        for (String roleId : this.roles) {
            if (!roleDAO.exists(roleId)) {
                throw new NotFoundException("Role not found: " + roleId + " (assigned in a rule of " + parentId + ")");
            }
        }
    }
    
}
