package com.daltetra.gh.core.services.artifacts;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.search.ArtifactPostFilter;

/**
 * Compute if an enriched artifact should be kept given a filter
 */
public interface IArtifactPostFilterService {
    /**
     * Returns true when the artifact should be kept. The permissions context lets the filter
     * depend on the caller's assigned roles.
     */
    boolean filter(EnrichedArtifact artifact, AssignedRolesAndPermissionsCtx permissions, ArtifactPostFilter filter);
}
