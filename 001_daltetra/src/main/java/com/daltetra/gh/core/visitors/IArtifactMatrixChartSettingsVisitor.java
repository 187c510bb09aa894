/*
 * Empty-default hook for artifact matrix chart settings, for implementors to override.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.commons.ArtifactMatrixChartSettings;

public interface IArtifactMatrixChartSettingsVisitor {
    default void visit(ArtifactMatrixChartSettings artifactMatrixChartSettings) {
    }
}
