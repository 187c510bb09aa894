/*
 * Empty-default hook for an ArtifactSearchSource, the type nested in ArtifactSearchSourceConfig.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;

public interface IArtifactSearchSourceVisitor {
    default void visit(ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource) {
    }
}
