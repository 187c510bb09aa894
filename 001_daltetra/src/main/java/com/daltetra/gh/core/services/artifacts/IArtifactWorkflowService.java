/*
 * Declares workflow operations on enriched artifacts without permissions: computing visible steps
 * or their ids, testing an artifact against a filter, and producing ArtifactWorkflow values by
 * initializing, resetting, preparing for saving, or deriving from a second input artifact.
 */
package com.daltetra.gh.core.services.artifacts;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.artifacts.ArtifactWorkflow;
import com.daltetra.gh.core.models.blueprints.StepDefinition;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.models.search.ArtifactFilter;

import java.util.List;
import java.util.Set;

public interface IArtifactWorkflowService {

    List<StepDefinition> computeVisibleArtifactWorkflowSteps(EnrichedArtifactWithoutPermissions enrichedArtifact);

    /**
     * Returns step ids as a Set, so duplicates collapse, unlike the ordered List of step
     * definitions returned by the method above.
     */
    Set<String> computeVisibleArtifactWorkflowStepIds(EnrichedArtifactWithoutPermissions enrichedArtifact);

    boolean artifactMatchesArtifactFilter(EnrichedArtifactWithoutPermissions enrichedArtifact, ArtifactFilter artifactFilter);

    ArtifactWorkflow initializeWorkflow(EnrichedArtifactWithoutPermissions enrichedArtifact);

    ArtifactWorkflow resetWorkflow(EnrichedArtifactWithoutPermissions enrichedArtifact);

    /**
     * Takes the enriched artifact, a separate saved Artifact, and a flag separating creation from
     * an update.
     */
    ArtifactWorkflow prepareWorkflowForSaving(EnrichedArtifactWithoutPermissions enrichedArtifact, Artifact savedArtifact, boolean creation);

    List<StepDefinition> visibleStepsWithBlockingSignoffs(EnrichedArtifactWithoutPermissions enrichedArtifact);

    ArtifactWorkflow getArtifactWorkflowFromInputStepId(EnrichedArtifactWithoutPermissions enrichedArtifact,
                                                        EnrichedArtifactWithoutPermissions inputEnrichedArtifact);
}
