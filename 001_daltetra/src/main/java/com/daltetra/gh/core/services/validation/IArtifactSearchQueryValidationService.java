/*
 * Contract for checking an artifact search query; it declares no checked exceptions.
 */
package com.daltetra.gh.core.services.validation;

import com.daltetra.gh.core.models.search.ArtifactSearchQuery;

public interface IArtifactSearchQueryValidationService {
    public void validateArtifactSearchQuery(ArtifactSearchQuery artifactSearchQuery);
}
