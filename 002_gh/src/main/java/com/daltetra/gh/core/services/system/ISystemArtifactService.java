/*
 * Declares operations that create, update and upsert artifacts on the system's behalf, each
 * returning the resulting EnrichedArtifact and taking an optional caller identifier.
 */
package com.daltetra.gh.core.services.system;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.utils.FunctionUtils;

import java.io.IOException;

import javax.annotation.Nullable;

public interface ISystemArtifactService {

    EnrichedArtifact createSystemArtifact(BlueprintVersionId blueprintVersionId, Artifact artifact, @Nullable String authCtxIdentifier) throws IOException;

    EnrichedArtifact updateSystemArtifact(Artifact artifact, @Nullable String authCtxIdentifier) throws IOException;

    /**
     * Takes a patch callback that receives an EnrichedArtifact and may throw IOException, instead
     * of a full replacement Artifact.
     */
    EnrichedArtifact updateSystemArtifact(String existingArtifactId, FunctionUtils.ConsumerCanThrowsException<EnrichedArtifact, IOException> patch, @Nullable String authCtxIdentifier) throws IOException;

    EnrichedArtifact upsertPatchSystemArtifact(@Nullable String existingArtifactId, BlueprintVersionId blueprintVersionId, FunctionUtils.ConsumerCanThrowsException<EnrichedArtifact, IOException> patch, @Nullable String authCtxIdentifier) throws IOException;
}
