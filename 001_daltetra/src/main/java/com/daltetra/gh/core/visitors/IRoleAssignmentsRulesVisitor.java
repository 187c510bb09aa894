/*
 * Visits role-assignment rules, either as a list or one at a time, each with the applicable
 * project ref id. It also inherits the criterion and user-container hooks.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.roles.assignments.RoleAssignmentsRule;

import java.util.List;

public interface IRoleAssignmentsRulesVisitor extends 
		IRoleAssignmentsCriterionVisitor,
		IUsersContainerVisitor{

	default void visit(String applicableProjectRefId, List<RoleAssignmentsRule> rules) {}

	default void visit(String applicableProjectRefId, RoleAssignmentsRule rule) {}

}
