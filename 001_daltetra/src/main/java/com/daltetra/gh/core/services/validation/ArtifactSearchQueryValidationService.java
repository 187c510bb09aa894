/*
 * Checks an ArtifactSearchQuery by letting it accept a new ArtifactSearchQueryValidator. Because
 * the validator is created on each call, this Spring singleton keeps no validation state between
 * queries.
 */
package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.search.ArtifactSearchQuery;
import com.daltetra.gh.core.services.validation.validators.ArtifactSearchQueryValidator;

import org.springframework.stereotype.Service;

@Service
public class ArtifactSearchQueryValidationService implements IArtifactSearchQueryValidationService {
    @Override
    public void validateArtifactSearchQuery(ArtifactSearchQuery artifactSearchQuery) {
        ArtifactSearchQueryValidator validator = new ArtifactSearchQueryValidator();

        artifactSearchQuery.accept(validator);
    }
}
