package com.daltetra.gh.core.storage.artifacts;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.storage.IItemBasedDAO;
import com.daltetra.gh.core.storage.sql.search.PartialEnrichedArtifact;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes take Artifact but reads return PartialEnrichedArtifact.
 */
public interface IArtifactDAO extends IItemBasedDAO<String, Artifact, PartialEnrichedArtifact> {

    /**
     * Returns a list for one artifact id: the artifact together with its ancestry.
     */
    List<PartialEnrichedArtifact> getEnrichedArtifactAndAncestry(String artifactId) throws IOException;


    /**
     * Result is a map keyed by artifact id; ids not found may simply be absent.
     */
    Map<String, String> getBlueprintsFromArtifactIds(Set<String> artifactIds) throws IOException;

    /**
     * Sets one field to the given value on every artifact matching the filters, with an UPDATE
     * revision for each; returns the ids of the updated artifacts.
     */
    List<String> batchUpdateArtifactsField(List<ArtifactFilter> filters, String fieldId, Object value) throws IOException;
}
