/*
 * Adds an artifact table column hook to the inherited blueprint id and view id pair hook.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.commons.ArtifactTableColumn;

public interface IArtifactTableColumnVisitor extends IBlueprintIdViewIdPairVisitor {
    default void visit(ArtifactTableColumn artifactTableColumn) {
    }
}
