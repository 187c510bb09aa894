/*
 * Compares existing relationships with newly computed ones and fills three outcome collections:
 * relationships to create, relationships to save with the entity id they replace, and
 * relationships to delete. Matching uses equalsExceptEntityId across all three kinds pooled
 * together, so the kind plays no part in finding a match.
 */
package com.daltetra.gh.core.services.relationships.collectors;

import com.daltetra.gh.core.models.relationships.Relationship;
import com.daltetra.gh.core.models.relationships.RelationshipWithPreviousEntityId;
import com.daltetra.gh.core.services.relationships.GenericRelationshipCollection;

import java.util.Collection;
import java.util.List;

public class CollectorResultDiff {
    public final GenericRelationshipCollection.RelationshipCollection toCreate = new GenericRelationshipCollection.RelationshipCollection();
    public final GenericRelationshipCollection.RelationshipWithPreviousEntityIdCollection toSave = new GenericRelationshipCollection.RelationshipWithPreviousEntityIdCollection();
    public final GenericRelationshipCollection.RelationshipCollection toDelete = new GenericRelationshipCollection.RelationshipCollection();

    public static CollectorResultDiff build(final CollectorResult existingRelationships, final CollectorResult computedRelationships){
        final CollectorResultDiff collectorResultDiff = new CollectorResultDiff();

        final List<List<? extends Relationship>> allExistingRelations = existingRelationships.getCollectionSeries();
        final List<List<? extends Relationship>> allComputedRelations = computedRelationships.getCollectionSeries();

        // A computed relationship goes to toCreate only when no existing relationship of any kind
        // matches it apart from entity id; with computed {A, B} and existing {B', C}, where B'
        // differs from B only in id, toCreate gets A.
        for(final List<? extends Relationship> collection: allComputedRelations) {
            final List<? extends Relationship> filteredRelations = collection.stream()
                    .filter(relationship -> allExistingRelations.stream().flatMap(Collection::stream).noneMatch(existingRel -> existingRel.equalsExceptEntityId(relationship)))
                    .toList();
            collectorResultDiff.toCreate.addAll(filteredRelations);
        }

        for(final List<? extends Relationship> collection: allComputedRelations) {
            // Each computed relationship is paired with the id of any existing one that is equal
            // apart from entity id but not fully equal; in the example, B gets B''s id. An exact
            // match or no match gives null and is dropped, and with several candidates findAny
            // picks one without a fixed order.
            final List<? extends RelationshipWithPreviousEntityId<Relationship>> filteredRelations = collection.stream()
                    .map(relationship -> new RelationshipWithPreviousEntityId<>(
                            relationship,
                            allExistingRelations.stream()
                                    .flatMap(Collection::stream)
                                    .filter(existingRel -> existingRel.equalsExceptEntityId(relationship) && !existingRel.equals(relationship))
                                    .map(Relationship::getEntityId)
                                    .findAny()
                                    .orElse(null)
                    ))
                    .filter(r -> r.previousEntityId() != null)
                    .toList();
            collectorResultDiff.toSave.addAll(filteredRelations);
        }

        // Here existingRel ranges over the computed relationships, so an existing relationship is
        // deleted only when no computed one matches it apart from entity id; in the example, C
        // goes to toDelete.
        for(final List<? extends Relationship> collection: allExistingRelations) {
            final List<? extends Relationship> filteredRelations = collection.stream()
                    .filter(relationship -> allComputedRelations.stream().flatMap(Collection::stream).noneMatch(existingRel -> existingRel.equalsExceptEntityId(relationship)))
                    .toList();
            collectorResultDiff.toDelete.addAll(filteredRelations);
        }

        // A relationship that changed only its entity id appears in toSave and not in toCreate.
        return collectorResultDiff;
    }
}
