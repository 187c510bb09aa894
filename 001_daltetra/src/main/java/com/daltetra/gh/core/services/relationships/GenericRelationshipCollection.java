/*
 * Sorts relationships into three lists by kind (references, uploaded files, time series), routing
 * each added item by its runtime type. The abstract base owns the three lists, and its bulk add
 * hands each item to the subclass's add. getCollectionSeries exposes the lists in the fixed order
 * references, uploaded files, time series. One subclass stores plain relationships; the other
 * stores wrappers that pair a relationship with a previous entity id and routes them by the
 * wrapped relationship. getCollection returns one list for a relationship class and throws
 * IllegalStateException for any class other than the three known ones.
 */
package com.daltetra.gh.core.services.relationships;

import com.daltetra.gh.core.models.relationships.ReferenceRelationship;
import com.daltetra.gh.core.models.relationships.Relationship;
import com.daltetra.gh.core.models.relationships.RelationshipWithPreviousEntityId;
import com.daltetra.gh.core.models.relationships.TimeSeriesRelationship;
import com.daltetra.gh.core.models.relationships.UploadedFileRelationship;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * BT is the element type that add accepts, and REF, UF and TS are the types held in each list. All
 * three extend BT, so getCollectionSeries can return them together as lists of BT.
 */
public abstract class GenericRelationshipCollection<BT, REF extends BT, UF extends BT, TS extends BT> {
    /**
     * The lists are final but mutable and public, and getCollection and getCollectionSeries hand
     * out these same list instances, so callers can change the contents directly.
     */
    public final List<REF> references = new ArrayList<>();
    public final List<UF> uploadedFiles = new ArrayList<>();
    public final List<TS> timeSeries = new ArrayList<>();

    public abstract <T> List<T> getCollection(Class<? extends Relationship> clazz);
    public abstract void add(BT relationship);

    /**
     * Items are added in iteration order; if add throws on an unknown kind partway through, the
     * items already routed stay in their lists.
     */
    public void addAll(Collection<? extends BT> relationships){
        relationships.forEach(this::add);
    }

    /**
     * The outer list is immutable and always has this order, but its elements are the live field
     * lists, so later adds show through it.
     */
    public List<List<? extends BT>> getCollectionSeries(){
        return List.of(references, uploadedFiles, timeSeries);
    }

    public static class RelationshipCollection extends GenericRelationshipCollection<Relationship, ReferenceRelationship, UploadedFileRelationship, TimeSeriesRelationship> {
        public <T> List<T> getCollection(Class<? extends Relationship> clazz){
            // The lookup uses exact class equality, so a subclass of a known relationship class
            // falls through to the exception, unlike add, which uses instanceof.
            if(ReferenceRelationship.class.equals(clazz)){
                //noinspection unchecked
                return (List<T>) references;
            }
            if(UploadedFileRelationship.class.equals(clazz)){
                //noinspection unchecked
                return (List<T>) uploadedFiles;
            }
            if(TimeSeriesRelationship.class.equals(clazz)){
                //noinspection unchecked
                return (List<T>) timeSeries;
            }
            throw new IllegalStateException("Unknown relationship class: " + clazz);
        }

        public void add(Relationship relationship){
            // The checks run in order, so an object that matches more than one kind lands in the
            // first matching list.
            if(relationship instanceof ReferenceRelationship referenceRelationship){
                references.add(referenceRelationship);
            }else if(relationship instanceof UploadedFileRelationship uploadedFileRelationship){
                uploadedFiles.add(uploadedFileRelationship);
            }else if(relationship instanceof TimeSeriesRelationship timeSeriesRelationship){
                timeSeries.add(timeSeriesRelationship);
            }else{
                // A null relationship fails every instanceof check, and relationship.getClass()
                // then throws NullPointerException.
                throw new IllegalStateException("Unknown relationship class: " + relationship.getClass());
            }
        }
    }

    public static class RelationshipWithPreviousEntityIdCollection extends GenericRelationshipCollection<RelationshipWithPreviousEntityId<? extends Relationship>, RelationshipWithPreviousEntityId<ReferenceRelationship>, RelationshipWithPreviousEntityId<UploadedFileRelationship>, RelationshipWithPreviousEntityId<TimeSeriesRelationship>> {
        public <T> List<T> getCollection(Class<? extends Relationship> clazz){
            if(ReferenceRelationship.class.equals(clazz)){
                //noinspection unchecked
                return (List<T>) references;
            }
            if(UploadedFileRelationship.class.equals(clazz)){
                //noinspection unchecked
                return (List<T>) uploadedFiles;
            }
            if(TimeSeriesRelationship.class.equals(clazz)){
                //noinspection unchecked
                return (List<T>) timeSeries;
            }
            throw new IllegalStateException("Unknown relationship class: " + clazz);
        }

        public void add(RelationshipWithPreviousEntityId<? extends Relationship> relationship){
            // The generic parameter is erased at runtime, so routing inspects the wrapped value;
            // the casts below are unchecked and rest on that instanceof check.
            Relationship value = relationship.relationship();
            if(value instanceof ReferenceRelationship){
                references.add((RelationshipWithPreviousEntityId<ReferenceRelationship>) relationship);
            }else if(value instanceof UploadedFileRelationship){
                uploadedFiles.add((RelationshipWithPreviousEntityId<UploadedFileRelationship>) relationship);
            }else if(value instanceof TimeSeriesRelationship){
                timeSeries.add((RelationshipWithPreviousEntityId<TimeSeriesRelationship>) relationship);
            }else{
                // A wrapper whose relationship is null reaches here and throws
                // NullPointerException from value.getClass().
                throw new IllegalStateException("Unknown relationship class: " + value.getClass());
            }
        }
    }

}
