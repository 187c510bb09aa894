/*
 * One assignment rule: a list of criteria, the user containers it names, and field IDs. accept
 * hands the visitor each criterion tagged with the role ID, then each user container, then the
 * rule itself, so rule-level callbacks come after all of its parts.
 */
package com.daltetra.gh.core.models.roles.assignments;

import com.daltetra.gh.core.models.roles.assignments.criteria.Criterion;
import com.daltetra.gh.core.models.security.UsersContainer;
import com.daltetra.gh.core.visitors.IRoleAssignmentsRulesVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@UIModel
public class RoleAssignmentsRule {
    public List<Criterion> criteria = new ArrayList<>();
    public List<UsersContainer> userContainers = new ArrayList<>();
    public List<String> fieldIds = new ArrayList<>();

    public void accept(IRoleAssignmentsRulesVisitor visitor, String roleId) {
        for (Criterion criterion : criteria) {
            // Each criterion dispatches itself, so the visitor's overload for the concrete
            // criterion type runs.
            criterion.accept(visitor, roleId);
        }
        for (UsersContainer usersContainer : userContainers) {
            // User containers get no role ID. Only criteria and the rule itself are told which
            // role they belong to.
            usersContainer.accept(visitor);
        }
        visitor.visit(roleId, this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RoleAssignmentsRule that = (RoleAssignmentsRule) o;
        return Objects.equals(criteria, that.criteria)
                && Objects.equals(userContainers, that.userContainers)
                && Objects.equals(fieldIds, that.fieldIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(criteria, userContainers, fieldIds);
    }

    public static RoleAssignmentsRule build(List<Criterion> criteria, List<UsersContainer> userContainers, List<String> fieldIds) {
        RoleAssignmentsRule roleAssignmentsRule = new RoleAssignmentsRule();
        // The lists are stored by reference, so the rule shares them with the caller.
        roleAssignmentsRule.criteria = criteria;
        roleAssignmentsRule.userContainers = userContainers;
        roleAssignmentsRule.fieldIds = fieldIds;
        return roleAssignmentsRule;
    }
}
