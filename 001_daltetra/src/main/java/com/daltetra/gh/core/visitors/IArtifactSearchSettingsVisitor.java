/*
 * Adds a search settings hook to the inherited artifact filter and search source hooks, so
 * settings and their filters reach one implementor.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.custom_pages.ArtifactSearchSettings;
import com.daltetra.gh.core.models.search.ArtifactFilter;

public interface IArtifactSearchSettingsVisitor extends ArtifactFilter.IArtifactFilterVisitor, IArtifactSearchSourceVisitor {
    default void visit(ArtifactSearchSettings artifactSearchSettings) {
    }
}
