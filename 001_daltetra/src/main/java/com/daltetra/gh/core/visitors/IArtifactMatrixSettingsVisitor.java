/*
 * Adds a matrix settings hook on top of the chart settings hook it inherits.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.commons.ArtifactMatrixSettings;

public interface IArtifactMatrixSettingsVisitor extends IArtifactMatrixChartSettingsVisitor {
    default void visit(ArtifactMatrixSettings artifactMatrixSettings) {
    }
}
