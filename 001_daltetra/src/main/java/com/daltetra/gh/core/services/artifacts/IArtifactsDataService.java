/*
 * Declares storage-level access to enriched artifacts with no AuthCtx parameter: lookup by id,
 * streamed listing and filtered search, counts, store, delete, lock and ancestry lookup.
 * ArtifactMigrator consumes the search Stream inside try-with-resources.
 */
package com.daltetra.gh.core.services.artifacts;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSort;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.storage.sql.search.PartialEnrichedArtifact;

import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public interface IArtifactsDataService {


    EnrichedArtifact getArtifact(String artifactId) throws IOException;
    EnrichedArtifact getArtifactOrNull(String artifactId) throws IOException;

    Stream<PartialEnrichedArtifact> listArtifactsStream() throws IOException;
    /**
     * ArtifactMigrator calls this with an AllArtifactSearchSource, a single blueprint-version
     * filter, and null for both sort and cursor.
     */
    Stream<EnrichedArtifact> searchArtifactsStream(ArtifactSearchSourceConfig.ArtifactSearchSource source,
                                                   List<ArtifactFilter> filters,
                                                   @Nullable ArtifactSearchSort sort, // can be null for a default sort
                                                   @Nullable String cursor // the first key will be returned if not set
    ) throws IOException;
    /**
     * Unlike the search, filters may be null here, and the source is given the same way.
     */
    long searchArtifactsCount(ArtifactSearchSourceConfig.ArtifactSearchSource source,
                              @Nullable List<ArtifactFilter> filters) throws IOException;

    // returns the created artifact OR the previous one
    // in case there is no update
    EnrichedArtifact storeArtifact(EnrichedArtifact enrichedArtifact, boolean checkVersions) throws IOException;
    /**
     * Deletion and locking both take the blueprint version id alongside the artifact id.
     */
    void deleteArtifact(String artifactId, BlueprintVersionId blueprintVersionId) throws IOException;

    void lockArtifact(String fromArtifactId, BlueprintVersionId blueprintVersionId) throws IOException;

    /**
     * Returns a list, so the artifact and its ancestors come back together in one call.
     */
    List<EnrichedArtifact> getArtifactAndAncestry(String artifactId) throws IOException;

}
