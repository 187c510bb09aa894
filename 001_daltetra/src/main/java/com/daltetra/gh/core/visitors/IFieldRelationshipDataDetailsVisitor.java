package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.relationships.ListFieldRelationshipDataDetails;
import com.daltetra.gh.core.models.relationships.PlainFieldRelationshipDataDetails;

/**
 * Visits relationship details together with the value they apply to and the field id they are
 * reached from.
 */
@SuppressWarnings("unused")
public interface IFieldRelationshipDataDetailsVisitor {

    /**
     * @param relationshipData is the relationship data currently visited, guaranteed to be instance of PlainFieldRelationshipDataDetails
     * @param value is the value on which we apply current relationship
     * @param fieldId is the field id from which the relationship is visited
     */
    default void visit(PlainFieldRelationshipDataDetails relationshipData, Object value, String fieldId) {
    }

    /**
     * @param relationshipData is the relationship data currently visited, guaranteed to be instance of ListFieldRelationshipDataDetails
     * @param value is the value on which we apply current relationship
     * @param fieldId is the field id from which the relationship is visited
     */
    default void visit(ListFieldRelationshipDataDetails relationshipData, Object value, String fieldId) {
    }
}
