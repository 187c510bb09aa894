/*
 * Contract for in-place artifact repair that returns whether anything changed.
 */
package com.daltetra.gh.core.services.artifacts.migrator;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;

public interface IArtifactFixStrategy {
    boolean fixArtifact(EnrichedArtifact enrichedArtifact);
}
