/*
 * Base for the relationship handlers. Each read and write method passes straight through to the
 * DAO that the subclass returns from getDAO, and each carries the GHMandatoryTransaction
 * annotation. Subclasses add the relationship class and their own validation. They can reuse
 * validateUniqueRelationships, which checks new relationships against the ones already stored.
 */
package com.daltetra.gh.core.services.relationships.handlers;

import com.daltetra.gh.core.models.relationships.Relationship;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.IRelationshipDAO;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class AbstractRelationshipHandler<T extends Relationship> implements IRelationshipHandler<T> {

    @Override
    @GHMandatoryTransaction
    public List<T> getRelationshipsForArtifactId(String artifactId) throws IOException {
        return this.getDAO().getRelationshipsForArtifactId(artifactId);
    }

    @Override
    @GHMandatoryTransaction
    public void createRelationships(List<T> relationships) throws IOException {
        this.getDAO().createRelationships(relationships);
    }

    @Override
    @GHMandatoryTransaction
    public void saveRelationships(List<T> relationships) throws IOException {
        this.getDAO().saveRelationships(relationships);
    }

    @Override
    @GHMandatoryTransaction
    public void deleteRelationships(List<T> relationships) throws IOException {
        this.getDAO().deleteRelationships(relationships);
    }

    @Override
    @GHMandatoryTransaction
    public Set<T> getRelationshipsByEntityId(Set<String> relationshipEntityIds) throws IOException {
        return this.getDAO().getRelationships(relationshipEntityIds);
    }

    /**
     * Every inherited operation calls this on each use, so the returned DAO must be ready before
     * any of them runs.
     */
    abstract protected IRelationshipDAO<T> getDAO();

    /**
     * Groups incoming relationships by entity id, loads stored relationships for those ids, and
     * throws ValidationException when a stored one belongs to a different artifact. For incoming
     * ts1 on artifact A with stored ts1 on artifact B, it throws "Item with id ts1 is already
     * referenced by artifact B"; if ts1 is stored for A, it passes.
     */
    protected void validateUniqueRelationships(List<T> relationships) throws IOException {
        Map<String, List<T>> relationshipMap = relationships.stream()
                .collect(Collectors.toMap(Relationship::getEntityId, (Relationship relationship) -> {
                            // A mutable list is needed because the merge function below calls
                            // addAll on it; without the merge function, toMap would throw
                            // IllegalStateException on a repeated entity id.
                            List<T> list = Lists.newArrayList((T) relationship);
                            return list;
                        },
                        (l1, l2) -> {
                            l1.addAll(l2);
                            return l1;
                        }
                ));
        Set<T> storedRelationships = this.getDAO().getRelationships(relationshipMap.keySet());
        for (Relationship storedRelationship : storedRelationships) {
            // getOrDefault yields an empty list for a stored entity id that is not a map key, so
            // that stored row is passed over instead of causing a null error.
            Collection<T> relationshipsForRelationshipEntityId = relationshipMap.getOrDefault(storedRelationship.getEntityId(), Collections.emptyList());
            for (Relationship relationship : relationshipsForRelationshipEntityId) {
                // Objects.equals lets two null artifact ids count as equal instead of throwing.
                if (!Objects.equals(relationship.getArtifactId(), storedRelationship.getArtifactId())) {
                    throw new ValidationException("Item with id " + relationship.getEntityId() + " is already referenced by artifact " + storedRelationship.getArtifactId());
                }
            }
        }
    }
}
