/*
 * Spring service that patches an enriched artifact in place by building an ArtifactPatcher over it
 * and letting the artifact accept that patcher.
 */
package com.daltetra.gh.core.services.artifacts;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;

import org.springframework.stereotype.Service;

/**
 * <p>The entry point in charge of patching artifacts</p>
 */
@Service
public class ArtifactPatchupService implements IArtifactPatchupService {

	@Override
	public void patchupArtifact(EnrichedArtifact enrichedArtifact) {
		ArtifactPatcher patcher = new ArtifactPatcher(enrichedArtifact);
		enrichedArtifact.accept(patcher);
	}

}
