package com.daltetra.gh.core.models.blueprints.ui;

import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.Objects;

/**
 * UI of one workflow step: the view shown for it. The step id is the key in
 * UIDefinition.uiStepDefinitions, so it is passed to the visitor alongside.
 */
public class UIStepDefinition {
    public String viewId;

    public UIStepDefinition() {
    }

    /**
     * The step id is not held here, so the caller must pass the map key this definition was found
     * under.
     */
    public void accept(IBlueprintVersionVisitor blueprintVersionVisitor, String stepId) {
        blueprintVersionVisitor.visit(this, stepId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UIStepDefinition that = (UIStepDefinition) o;
        // Equality ignores the step id. Two steps showing the same view have equal definitions.
        return Objects.equals(viewId, that.viewId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(viewId);
    }
}
