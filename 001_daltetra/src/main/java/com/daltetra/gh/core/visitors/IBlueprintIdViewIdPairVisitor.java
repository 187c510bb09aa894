/*
 * Empty-default hook for a pair of a blueprint id and a view id.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.commons.BlueprintIdViewIdPair;

@SuppressWarnings("unused")
public interface IBlueprintIdViewIdPairVisitor {
    default void visit(BlueprintIdViewIdPair blueprintIdViewIdPair) {
    }
}
