/*
 * Turns one artifact field's value into time-series relationship records by acting as a visitor
 * over that value. A plain string gives one relationship with plain details. A list is walked by
 * position, and each element goes to a fresh inner visitor that records its index in list details.
 * Results build up in the public relationships list, so one collector instance gathers the output
 * of every visit call made on it.
 */
package com.daltetra.gh.core.services.relationships.collectors;

import com.daltetra.gh.core.models.relationships.FieldRelationshipData;
import com.daltetra.gh.core.models.relationships.ListFieldRelationshipDataDetails;
import com.daltetra.gh.core.models.relationships.PlainFieldRelationshipDataDetails;
import com.daltetra.gh.core.models.relationships.TimeSeriesRelationship;
import com.daltetra.gh.core.visitors.IFieldAndListValueVisitor;
import com.daltetra.gh.core.visitors.IFieldValueVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

public class TimeSeriesRelationshipFieldCollector implements IFieldValueVisitor {

    private final String from;
    private final String fieldId;

    /**
     * Only ever appended to and never cleared, so a caller reads it after visiting; reusing an
     * instance for a second value mixes both values' relationships.
     */
    public List<TimeSeriesRelationship> relationships = new ArrayList<>();

    public TimeSeriesRelationshipFieldCollector(String from, String fieldId) {
        this.from = from;
        this.fieldId = fieldId;
    }

    /**
     * The string value becomes the time-series id as is and from becomes the artifact id; the
     * value is stored without any null or blank check.
     */
    @Override
    public void visit(String stringFieldValue) {
        FieldRelationshipData fieldRelationshipData = new FieldRelationshipData();
        fieldRelationshipData.fieldId = fieldId;
        fieldRelationshipData.details = new PlainFieldRelationshipDataDetails();

        TimeSeriesRelationship timeSeriesRelationship = new TimeSeriesRelationship();
        timeSeriesRelationship.artifactId = from;
        timeSeriesRelationship.timeSeriesId = stringFieldValue;
        timeSeriesRelationship.relationshipData = fieldRelationshipData;

        this.relationships.add(timeSeriesRelationship);
    }

    @Override
    public void visit(List<Object> listFieldValue) {
        // Indexes come from IntStream.range, so each recorded index equals the element's position;
        // for ["a","b"] this adds two relationships with indexes 0 and 1, and an empty list adds
        // nothing.
        IntStream.range(0, listFieldValue.size())
                .forEach(i -> {
                    Object fieldValue = listFieldValue.get(i);
                    // A new collector per element keeps relationship null until that element's own
                    // visit sets it, so one element's result never leaks into the next.
                    ListTimeSeriesRelationshipFieldCollector collector = new ListTimeSeriesRelationshipFieldCollector(i);
                    collector.visit(fieldValue);
                    // Elements for which the inner visitor's string branch never runs leave
                    // relationship null and are dropped, so the output can be shorter than the
                    // list.
                    if (collector.relationship != null) {
                        this.relationships.add(collector.relationship);
                    }
                });
    }

    /**
     * Non-static so it reads the outer from and fieldId; only the index is its own state.
     */
    private class ListTimeSeriesRelationshipFieldCollector implements IFieldAndListValueVisitor {
        private final int index;

        public TimeSeriesRelationship relationship;

        private ListTimeSeriesRelationshipFieldCollector(int index) {
            this.index = index;
        }

        @Override
        public void visit(String stringFieldValue) {
            ListFieldRelationshipDataDetails listFieldRelationshipDataDetails = new ListFieldRelationshipDataDetails();
            listFieldRelationshipDataDetails.index = this.index;

            FieldRelationshipData fieldRelationshipData = new FieldRelationshipData();
            fieldRelationshipData.fieldId = fieldId;
            fieldRelationshipData.details = listFieldRelationshipDataDetails;

            TimeSeriesRelationship timeSeriesRelationship = new TimeSeriesRelationship();
            timeSeriesRelationship.artifactId = from;
            timeSeriesRelationship.timeSeriesId = stringFieldValue;
            timeSeriesRelationship.relationshipData = fieldRelationshipData;

            this.relationship = timeSeriesRelationship;
        }
    }
}
