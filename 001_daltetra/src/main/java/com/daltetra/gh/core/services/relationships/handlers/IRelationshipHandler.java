/*
 * Contract each relationship handler implements for one relationship type: lookup by artifact or
 * entity id, validation against a context, and create, save and delete of lists.
 */
package com.daltetra.gh.core.services.relationships.handlers;

import com.daltetra.gh.core.models.relationships.Relationship;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public interface IRelationshipHandler<T extends Relationship> {

    /**
     * Gives the concrete relationship type this handler serves.
     */
    Class<T> getRelationshipClazz();

    List<T> getRelationshipsForArtifactId(String artifactId) throws IOException;

    /**
     * Implementations signal an invalid batch by throwing.
     */
    void validateRelationships(List<T> relationships, RelationshipValidationContext validationContext) throws IOException;

    void createRelationships(List<T> relationships) throws IOException;

    void saveRelationships(List<T> relationships) throws IOException;

    void deleteRelationships(List<T> relationships) throws IOException;

    Set<T> getRelationshipsByEntityId(Set<String> relationshipEntityIds) throws IOException;

}
