/*
 * Turns the value of one reference field into reference relationships from a source artifact. A
 * single string becomes one relationship with plain details. A list is walked by index, with each
 * element handed to an inner visitor that records its position, so list entries can be told apart.
 * Results pile up in the public relationships list, which the caller reads after visiting.
 */
package com.daltetra.gh.core.services.relationships.collectors;

import com.daltetra.gh.core.models.relationships.FieldRelationshipData;
import com.daltetra.gh.core.models.relationships.ListFieldRelationshipDataDetails;
import com.daltetra.gh.core.models.relationships.PlainFieldRelationshipDataDetails;
import com.daltetra.gh.core.models.relationships.ReferenceRelationship;
import com.daltetra.gh.core.visitors.IFieldAndListValueVisitor;
import com.daltetra.gh.core.visitors.IFieldValueVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

class ReferencesRelationshipFieldCollector implements IFieldValueVisitor {

    private final String from;
    private final String fieldId;
    public final List<ReferenceRelationship> relationships = new ArrayList<>();

    ReferencesRelationshipFieldCollector(String from, String fieldId) {
        this.from = from;
        this.fieldId = fieldId;
    }

    @Override
    public void visit(String stringFieldValue) {
        // Plain details mark the whole field as the reference, with no position.
        final FieldRelationshipData fieldRelationshipData = new FieldRelationshipData();
        fieldRelationshipData.fieldId = fieldId;
        fieldRelationshipData.details = new PlainFieldRelationshipDataDetails();

        final ReferenceRelationship referenceRelationship = new ReferenceRelationship();
        referenceRelationship.artifactIdFrom = from;
        referenceRelationship.artifactIdTo = stringFieldValue;
        referenceRelationship.relationshipData = fieldRelationshipData;

        relationships.add(referenceRelationship);
    }

    @Override
    public void visit(List<Object> listFieldValue) {
        // Indexes come from the original list, so skipped elements leave gaps instead of shifting
        // later positions; a new inner collector per element keeps each index paired with its own
        // element.
        IntStream.range(0, listFieldValue.size()).forEach(i -> {
            final Object fieldValue = listFieldValue.get(i);
            final ListRelationshipFieldCollector collector = new ListRelationshipFieldCollector(i);
            collector.visit(fieldValue);

            // Skipped if the element was not a string, in which case the collector's
            // relationship stays null.
            if (collector.relationship != null) {
                relationships.add(collector.relationship);
            }
        });
    }

    /**
     * As an inner class it reads the outer source ID and field ID directly; it holds at most one
     * relationship, the one from the last string visit.
     */
    private class ListRelationshipFieldCollector implements IFieldAndListValueVisitor {

        private final int index;
        public ReferenceRelationship relationship;

        private ListRelationshipFieldCollector(int index) {
            this.index = index;
        }

        @Override
        public void visit(String stringFieldValue) {
            final ListFieldRelationshipDataDetails listFieldRelationshipDataDetails = new ListFieldRelationshipDataDetails();
            // Records the element's position in the list field.
            listFieldRelationshipDataDetails.index = index;

            final FieldRelationshipData fieldRelationshipData = new FieldRelationshipData();
            fieldRelationshipData.fieldId = fieldId;
            fieldRelationshipData.details = listFieldRelationshipDataDetails;

            final ReferenceRelationship referenceRelationship = new ReferenceRelationship();
            referenceRelationship.artifactIdFrom = from;
            referenceRelationship.artifactIdTo = stringFieldValue;
            referenceRelationship.relationshipData = fieldRelationshipData;

            this.relationship = referenceRelationship;
        }
    }
}
