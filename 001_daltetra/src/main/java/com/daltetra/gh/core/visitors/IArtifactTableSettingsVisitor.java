/*
 * Adds a table settings hook to the inherited table column hooks.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.commons.ArtifactTableSettings;

public interface IArtifactTableSettingsVisitor extends IArtifactTableColumnVisitor {
    default void visit(ArtifactTableSettings artifactTableSettings) {
    }
}
