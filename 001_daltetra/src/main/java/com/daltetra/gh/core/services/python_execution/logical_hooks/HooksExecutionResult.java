/*
 * Carries the result of running logical hooks: the enriched artifact they produced, plus the IDs
 * of other artifacts flagged for update, which default to an empty list.
 */
package com.daltetra.gh.core.services.python_execution.logical_hooks;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;

import java.util.ArrayList;
import java.util.List;

public class HooksExecutionResult {

    public List<String> artifactIdsToUpdate = new ArrayList<>();
    public EnrichedArtifact newEnrichedArtifact;

    public static HooksExecutionResult build(EnrichedArtifact newEnrichedArtifact) {
        HooksExecutionResult ret = new HooksExecutionResult();
        ret.newEnrichedArtifact = newEnrichedArtifact;
        return ret;
    }

    public static HooksExecutionResult build(EnrichedArtifact newEnrichedArtifact, List<String> artifactIdsToUpdate) {
        HooksExecutionResult ret = HooksExecutionResult.build(newEnrichedArtifact);
        // The given list replaces the default, so passing null leaves the field null rather than
        // empty.
        ret.artifactIdsToUpdate = artifactIdsToUpdate;

        return ret;
    }
}
