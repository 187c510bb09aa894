/*
 * Adds a version trace hook to the inherited blueprint version id hook.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;

@SuppressWarnings("WeakerAccess")
public interface IBlueprintVersionTraceVisitor extends IBlueprintVersionIdVisitor {
    default void visit(BlueprintVersionTrace blueprintVersionTrace) {
    }
}
