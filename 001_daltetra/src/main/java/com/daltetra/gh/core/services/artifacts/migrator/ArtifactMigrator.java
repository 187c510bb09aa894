/*
 * Fixes the artifacts of one blueprint version inside a @GHMandatoryTransaction. It streams
 * artifacts filtered to that version, runs the fix strategy on each, and stores only those the
 * strategy reports as changed.
 */
package com.daltetra.gh.core.services.artifacts.migrator;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;

public class ArtifactMigrator implements IArtifactMigrator {

    @Autowired
    private IArtifactsDataService artifactsDataService;

    @Autowired
    private IArtifactFixStrategy artifactFixStrategy;

    @Override
    @GHMandatoryTransaction
    public void migrateImpactedArtifacts(BlueprintVersionId blueprintVersionId) throws IOException {
        // Uses the all-artifact source, a single blueprint-version filter, default sort and no
        // cursor. try-with-resources closes the stream even when a store fails.
        try (Stream<EnrichedArtifact> searchResult = artifactsDataService.searchArtifactsStream(
                ArtifactSearchSourceConfig.AllArtifactSearchSource.build(),
                Collections.singletonList(
                        ArtifactFilter.BlueprintVersionsArtifactFilter.build(blueprintVersionId)),
                null,
                null)) {

            searchResult.forEach(enrichedArtifact -> {
                boolean hasChanged = artifactFixStrategy.fixArtifact(enrichedArtifact);
                if (hasChanged) {
                    try {
                        // Stores with checkVersions set to false.
                        artifactsDataService.storeArtifact(enrichedArtifact, false);
                    } catch (IOException e) {
                        // The forEach lambda cannot throw a checked IOException, so it is wrapped
                        // here and unwrapped below.
                        throw new UncheckedIOException(e);
                    }
                }
            });
        } catch (UncheckedIOException uncheckedIOException) {
            // getCause returns the original IOException, so callers see the declared checked
            // exception. The first failure ends the iteration.
            throw uncheckedIOException.getCause();
        }
    }
}
