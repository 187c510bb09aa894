/*
 * Adds a blueprint role assignments hook to the inherited role assignment rules hooks.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;

public interface IBlueprintRoleAssignmentsVisitor extends IRoleAssignmentsRulesVisitor {
    default void visit(BlueprintRoleAssignments blueprintRoleAssignments) {
    }
}
