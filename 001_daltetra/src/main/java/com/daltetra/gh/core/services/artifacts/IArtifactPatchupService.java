/*
 * Declares one operation that patches up an enriched artifact and may throw IOException.
 */
package com.daltetra.gh.core.services.artifacts;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;

import java.io.IOException;

public interface IArtifactPatchupService {

    void patchupArtifact(EnrichedArtifact enrichedArtifact) throws IOException;
}
