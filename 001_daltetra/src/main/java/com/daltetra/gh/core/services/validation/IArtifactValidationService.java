/*
 * Contract for checking an enriched artifact; the check may fail with an IOException.
 */
package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;

import java.io.IOException;

public interface IArtifactValidationService {
    void validateArtifact(EnrichedArtifact enrichedArtifact) throws IOException;
}
