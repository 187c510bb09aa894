/*
 * Declares hiding or showing artifacts along with their descendants; each method returns the IDs
 * of artifacts whose hidden flag changed.
 */
package com.daltetra.gh.core.services.governance.hide;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;

import java.io.IOException;
import java.util.List;

public interface IGovernanceHideService {

    List<String> systemSetArtifactVisibility(EnrichedArtifact enrichedArtifact, boolean hidden) throws IOException;

    /**
     * Changes only the children, leaving the given artifact's own flag as it is.
     */
    List<String> systemSetChildrenVisibility(EnrichedArtifact enrichedArtifact, boolean hidden) throws IOException;

    /**
     * Checks the caller's permissions for each ID; the system methods leave that to their callers.
     */
    List<String> setArtifactVisibilities(AuthCtx authCtx, List<String> artifactIds, boolean hide) throws IOException, DKUSecurityException;

}
