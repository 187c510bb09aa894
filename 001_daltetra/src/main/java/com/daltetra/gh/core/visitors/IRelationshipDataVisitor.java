/*
 * Relationship data hooks, each taking the data and the value it applies to. They cover attachment
 * data and field data, and inherit plain and list field detail hooks that also receive a field id.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.relationships.AttachmentRelationshipData;
import com.daltetra.gh.core.models.relationships.FieldRelationshipData;

@SuppressWarnings("unused")
public interface IRelationshipDataVisitor extends IFieldRelationshipDataDetailsVisitor {

    default void visit(AttachmentRelationshipData relationshipData, Object value) {
    }

    default void visit(FieldRelationshipData relationshipData, Object value) {
    }
}
