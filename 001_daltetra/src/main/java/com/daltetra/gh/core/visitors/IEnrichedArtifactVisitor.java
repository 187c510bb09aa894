/*
 * Adds the enriched artifact itself, role assignments and blueprint permissions on top of the
 * hooks for an enriched artifact without permissions.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;

@SuppressWarnings("unused")
public interface IEnrichedArtifactVisitor extends IEnrichedArtifactWithoutPermissionsVisitor, IBlueprintRoleAssignmentsVisitor, IArtifactRoleAssignmentsVisitor, IBlueprintPermissionsVisitor {
    default void visit(EnrichedArtifact enrichedArtifact) {
    }
}
