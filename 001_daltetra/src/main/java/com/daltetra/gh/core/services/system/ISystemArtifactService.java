/*
 * Declares how artifacts of system-provided blueprints are created, updated and upserted. Each
 * method returns the resulting enriched artifact and may fail with IOException.
 */
package com.daltetra.gh.core.services.system;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.system.SystemProvidedEnrichedBlueprint;
import com.daltetra.gh.core.utils.FunctionUtils;

import java.io.IOException;

import javax.annotation.Nullable;

public interface ISystemArtifactService {

    /**
     * Uses the blueprint's default version unless the artifact already names a version of that
     * same blueprint.
     */
    EnrichedArtifact createSystemArtifactWithDefaultBPV(SystemProvidedEnrichedBlueprint systemProvidedEnrichedBlueprint, Artifact artifact) throws IOException;

    EnrichedArtifact createSystemArtifact(BlueprintVersionId blueprintVersionId, Artifact artifact) throws IOException ;

    EnrichedArtifact updateSystemArtifact(Artifact artifact) throws IOException ;

    EnrichedArtifact updateSystemArtifact(String existingArtifactId, FunctionUtils.ConsumerCanThrowsException<Artifact, IOException> patch) throws IOException ;

    /**
     * In SystemArtifactService, a null or blank existingArtifactId means create under
     * blueprintVersionId; any other ID means update, and blueprintVersionId is then not used.
     */
    EnrichedArtifact upsertPatchSystemArtifact(@Nullable String existingArtifactId, BlueprintVersionId blueprintVersionId, FunctionUtils.ConsumerCanThrowsException<Artifact, IOException> patch) throws IOException ;

}
