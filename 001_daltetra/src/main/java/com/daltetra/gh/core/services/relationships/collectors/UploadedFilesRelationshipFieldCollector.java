/*
 * Turns one artifact field's value into uploaded-file relationship records by visiting that value.
 * A single string becomes one relationship with plain details. A list is walked by position, and
 * each element goes to a fresh inner visitor that stamps the element's index into list details.
 * Relationships gather in the public relationships list across every visit on the same instance,
 * and the class is visible only inside its package.
 */
package com.daltetra.gh.core.services.relationships.collectors;

import com.daltetra.gh.core.models.relationships.FieldRelationshipData;
import com.daltetra.gh.core.models.relationships.ListFieldRelationshipDataDetails;
import com.daltetra.gh.core.models.relationships.PlainFieldRelationshipDataDetails;
import com.daltetra.gh.core.models.relationships.UploadedFileRelationship;
import com.daltetra.gh.core.visitors.IFieldAndListValueVisitor;
import com.daltetra.gh.core.visitors.IFieldValueVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

class UploadedFilesRelationshipFieldCollector implements IFieldValueVisitor {

    private final String from;
    private final String fieldId;

    /**
     * Append-only output for the caller to read after visiting; nothing resets it between values.
     */
    public List<UploadedFileRelationship> relationships = new ArrayList<>();

    UploadedFilesRelationshipFieldCollector(String from, String fieldId) {
        this.from = from;
        this.fieldId = fieldId;
    }

    /**
     * The visited string is stored as the uploaded-file id and from as the artifact id, with plain
     * details marking that the id did not come from a list.
     */
    @Override
    public void visit(String stringFieldValue) {
        FieldRelationshipData fieldRelationshipData = new FieldRelationshipData();
        fieldRelationshipData.fieldId = fieldId;
        fieldRelationshipData.details = new PlainFieldRelationshipDataDetails();

        UploadedFileRelationship referenceRelationship = new UploadedFileRelationship();
        referenceRelationship.artifactId = from;
        referenceRelationship.uploadedFileId = stringFieldValue;
        referenceRelationship.relationshipData = fieldRelationshipData;
        this.relationships.add(referenceRelationship);
    }

    @Override
    public void visit(List<Object> listFieldValue) {
        // Each position i from 0 to size minus one is visited once, so the stored index matches
        // the element's place in the list, for example index 2 for the third element.
        IntStream.range(0, listFieldValue.size())
                .forEach(i -> {
                    Object fieldValue = listFieldValue.get(i);
                    // Built per element so its relationship field starts null and reflects only
                    // this element.
                    ListUploadedFileRelationshipFieldCollector collector = new ListUploadedFileRelationshipFieldCollector(i);
                    collector.visit(fieldValue);
                    // As in the time-series collector, an entry that sets no relationship is
                    // skipped.
                    if (collector.relationship != null) {
                        this.relationships.add(collector.relationship);
                    }
                });
    }

    /**
     * Inner, non-static visitor that shares the outer from and fieldId and adds only the list
     * position.
     */
    private class ListUploadedFileRelationshipFieldCollector implements IFieldAndListValueVisitor {
        private final int index;

        public UploadedFileRelationship relationship;

        private ListUploadedFileRelationshipFieldCollector(int index) {
            this.index = index;
        }

        /**
         * Sets relationship only for string elements; the index field was fixed at construction,
         * so the same instance must not be reused for another position.
         */
        @Override
        public void visit(String stringFieldValue) {
            ListFieldRelationshipDataDetails listFieldRelationshipDataDetails = new ListFieldRelationshipDataDetails();
            listFieldRelationshipDataDetails.index = this.index;

            FieldRelationshipData fieldRelationshipData = new FieldRelationshipData();
            fieldRelationshipData.fieldId = fieldId;
            fieldRelationshipData.details = listFieldRelationshipDataDetails;

            this.relationship = new UploadedFileRelationship();
            this.relationship.artifactId = from;
            this.relationship.uploadedFileId = stringFieldValue;
            this.relationship.relationshipData = fieldRelationshipData;
        }
    }
}
