/*
 * Storage contract for relationships of type T tied to artifacts. The lock and the single read
 * take one artifact id, while create, save and delete work on whole lists. The bulk read takes a
 * set of ids and returns a set.
 */
package com.daltetra.gh.core.storage;

import com.daltetra.gh.core.models.relationships.Relationship;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public interface IRelationshipDAO<T extends Relationship> {
    void lockRelationshipsForArtifactId(String artifactId) throws IOException;
    List<T> getRelationshipsForArtifactId(String artifactId) throws IOException;
    void createRelationships(List<T> relationshipList) throws IOException;
    void saveRelationships(List<T> relationshipList) throws IOException;
    void deleteRelationships(List<T> relationshipList) throws IOException;
    Set<T> getRelationships(Set<String> artifactIdList) throws IOException;
}
