/*
 * Empty-default hook for a blueprint.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.blueprints.Blueprint;

@SuppressWarnings("unused")
public interface IBlueprintVisitor {
    default void visit(Blueprint blueprint) {
    }
}
