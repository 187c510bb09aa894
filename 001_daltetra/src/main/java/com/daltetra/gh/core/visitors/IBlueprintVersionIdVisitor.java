/*
 * Empty-default hook for a blueprint version id.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;

@SuppressWarnings("unused")
public interface IBlueprintVersionIdVisitor {
    default void visit(BlueprintVersionId blueprintVersionId) {
    }
}
