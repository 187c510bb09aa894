/*
 * Groups collected relationships by class, alongside reference targets with their allowed
 * blueprint IDs and the IDs of fields treated as transient. Collectors fill it through
 * getRelationships, which creates lists on demand, and build regroups a flat list the same way.
 * computeDiff compares a stored result with a freshly computed one and splits the work into
 * create, save and delete sets, each matching one of the service's write methods.
 */
package com.daltetra.gh.core.services.relationships.collectors;

import com.daltetra.gh.core.models.relationships.ReferenceRelationship;
import com.daltetra.gh.core.models.relationships.Relationship;
import com.daltetra.gh.core.models.relationships.TimeSeriesRelationship;
import com.daltetra.gh.core.models.relationships.UploadedFileRelationship;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

public class CollectorResult {

    /**
     * Keyed by class object, so build, which uses each element's runtime class, puts a subclass
     * instance in its own list rather than its parent's.
     */
    private final Map<Class<?>, List<? extends Relationship>> relationshipsMap = new HashMap<>();
    /**
     * Each pair holds a reference target ID and the blueprint IDs allowed for it; attachment
     * references add null as the second element.
     */
    public final List<Pair<String, List<String>>> artifactIdsAllowedBlueprintIds = new ArrayList<>();
    private final List<String> transientFieldIds = new ArrayList<>();

    public List<ReferenceRelationship> getReferenceRelationships() {
        return getRelationships(ReferenceRelationship.class);
    }

    public List<UploadedFileRelationship> getUploadedFileRelationships() {
        return getRelationships(UploadedFileRelationship.class);
    }

    public List<TimeSeriesRelationship> getTimeSeriesRelationships() {
        return getRelationships(TimeSeriesRelationship.class);
    }

    /**
     * One list per relationship class present.
     */
    public List<List<? extends Relationship>> getCollectionSeries() {
        // Also includes lists that were only created by a lookup and are still empty.
        return new ArrayList<>(relationshipsMap.values());
    }

    public List<String> getTransientFieldIds() {
        return transientFieldIds;
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getRelationships(Class<? extends Relationship> clazz) {
        // The unchecked cast lets the caller choose the element type; looking up an absent class
        // also stores a new empty list in the map.
        return (List<T>) relationshipsMap.computeIfAbsent(clazz, key -> new ArrayList<>());
    }

    /**
     * Matching uses equalsExceptEntityId across all classes of the other side. toCreate keeps
     * computed relationships with no existing counterpart, toSave keeps computed ones whose
     * counterpart differs under equals, and toDelete keeps existing ones with no computed
     * counterpart. For example, with existing {A, B} and computed {A2, C}, where A2 matches A
     * except for the entity ID and otherwise differs, the result is create C, save A2, delete B.
     * Each check scans every list of the other side, so cost grows with the product of their
     * sizes.
     */
    public static CollectorResultDiff computeDiff(CollectorResult existingRelationships, CollectorResult computedRelationships) {
        final CollectorResult toCreate = new CollectorResult();
        for (Entry<Class<?>, List<? extends Relationship>> currentEntry : computedRelationships.relationshipsMap.entrySet()) {
            final List<? extends Relationship> filteredRelations = currentEntry.getValue().stream()
                    .filter(relationship -> existingRelationships.relationshipsMap.values().stream()
                            .flatMap(Collection::stream)
                            .noneMatch(actualRel -> actualRel.equalsExceptEntityId(relationship))
                    )
                    .collect(Collectors.toList());

            // Every computed class gets a key, even when its filtered list is empty.
            toCreate.relationshipsMap.put(currentEntry.getKey(), filteredRelations);
        }

        final CollectorResult toSave = new CollectorResult();
        for (Entry<Class<?>, List<? extends Relationship>> currentEntry : computedRelationships.relationshipsMap.entrySet()) {
            final List<? extends Relationship> filteredRelations = currentEntry.getValue().stream()
                    .filter(relationship -> existingRelationships.relationshipsMap.values().stream()
                            .flatMap(Collection::stream)
                            .anyMatch(actualRel -> actualRel.equalsExceptEntityId(relationship) && !actualRel.equals(relationship))
                    )
                    .collect(Collectors.toList());
            toSave.relationshipsMap.put(currentEntry.getKey(), filteredRelations);
        }

        final CollectorResult toDelete = new CollectorResult();
        for (Entry<Class<?>, List<? extends Relationship>> currentEntry : existingRelationships.relationshipsMap.entrySet()) {
            final List<? extends Relationship> filteredRelations = currentEntry.getValue().stream()
                    .filter(relationship -> computedRelationships.relationshipsMap.values().stream()
                            .flatMap(Collection::stream)
                            .noneMatch(actualRel -> actualRel.equalsExceptEntityId(relationship))
                    )
                    .collect(Collectors.toList());
            toDelete.relationshipsMap.put(currentEntry.getKey(), filteredRelations);
        }

        return CollectorResultDiff.build(toCreate, toSave, toDelete);
    }

    public static class CollectorResultDiff {
        public CollectorResult toCreate;
        public CollectorResult toSave;
        public CollectorResult toDelete;

        public static CollectorResultDiff build(CollectorResult toCreate, CollectorResult toSave, CollectorResult toDelete) {
            CollectorResultDiff collectorResultDiff = new CollectorResultDiff();
            collectorResultDiff.toCreate = toCreate;
            collectorResultDiff.toSave = toSave;
            collectorResultDiff.toDelete = toDelete;
            return collectorResultDiff;
        }
    }

    public static CollectorResult build(List<Relationship> relationships) {
        final CollectorResult computedResult = new CollectorResult();
        // Elements are grouped by runtime class and kept in input order.
        relationships.forEach(relationship -> computedResult.getRelationships(relationship.getClass()).add(relationship));

        return computedResult;
    }
}
