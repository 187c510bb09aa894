/*
 * Hooks for reference, uploaded file and time-series relationships, on top of the inherited
 * relationship data and field detail hooks, so one implementor can receive a relationship and its
 * data. All are empty defaults.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.relationships.ReferenceRelationship;
import com.daltetra.gh.core.models.relationships.TimeSeriesRelationship;
import com.daltetra.gh.core.models.relationships.UploadedFileRelationship;

@SuppressWarnings("unused")
public interface IRelationshipVisitor extends IRelationshipDataVisitor {

    default void visit(ReferenceRelationship referenceRelationship) {
    }

    default void visit(UploadedFileRelationship uploadedFileRelationship) {
    }

    default void visit(TimeSeriesRelationship timeSeriesRelationship) {
    }
}
