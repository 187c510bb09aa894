package com.daltetra.gh.core.services.relationships;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.relationships.Relationship;
import com.daltetra.gh.core.services.relationships.collectors.CollectorResult;

import java.io.IOException;
import java.util.List;

/**
 * Relationship operations on an artifact; create, save and delete each take an already collected
 * or diffed result.
 */
public interface IRelationshipsService {
    /**
     * Collects the relationships from an artifact without fetching anything.
     */
    CollectorResult collectRelationships(EnrichedArtifact enrichedArtifact) throws IOException;

    /**
     * Validates the relationships of an artifact.
     */
    void validateRelationships(EnrichedArtifact enrichedArtifact) throws IOException;

    /**
     * Reads the relationships from an artifact ID.
     */
    List<Relationship> getRelationshipsForArtifactId(String artifactId) throws IOException;

    /**
     * Creates the relationships
     */
    void createRelationships(CollectorResult collectorResult) throws IOException;

    /**
     * Saves the relationships
     */
    void saveRelationships(CollectorResult collectorResult) throws IOException;

    /**
     * Deletes the relationships
     */
    void deleteRelationships(CollectorResult collectorResult) throws IOException;
}
