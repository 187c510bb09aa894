/*
 * Checks an enriched artifact in two stages. First, an ArtifactValidator built around the artifact
 * walks its structure. Then the relationships service checks the artifact's relationships. An
 * IOException from the relationship check reaches the caller unchanged.
 */
package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.services.relationships.IRelationshipsService;
import com.daltetra.gh.core.services.validation.validators.ArtifactValidator;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ArtifactValidationService implements IArtifactValidationService {
    @Autowired
    private IRelationshipsService relationshipsService;

    @Override
    public void validateArtifact(EnrichedArtifact enrichedArtifact) throws IOException {
        // The validator receives the same artifact it is about to visit, so it can consult the
        // whole artifact while visiting its parts.
        ArtifactValidator artifactValidator = new ArtifactValidator(enrichedArtifact);

        enrichedArtifact.accept(artifactValidator);

        // This runs after the structural walk has returned.
        relationshipsService.validateRelationships(enrichedArtifact);
    }
}
