/*
 * Defines a visitor callback that receives one saved artifact filter configuration per call.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.user_config.SavedArtifactFilterConfiguration;

public interface ISavedArtifactFilterConfigurationVisitor {
    void visit(SavedArtifactFilterConfiguration savedArtifactFilterConfiguration);
}
