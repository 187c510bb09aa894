/*
 * Adds an artifact role assignments hook to the inherited role assignment rules hooks.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;

public interface IArtifactRoleAssignmentsVisitor extends IRoleAssignmentsRulesVisitor {
    default void visit(ArtifactRoleAssignments artifactRoleAssignments) {
    }
}
