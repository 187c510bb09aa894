/*
 * Holds a blueprint's UI model: views and UI step definitions keyed by id, plus the id of the view
 * used as the artifact page. accept walks every view and then every step, handing each its map
 * key, and visits the definition itself last, so the visitor sees children before the parent.
 */
package com.daltetra.gh.core.models.blueprints.ui;

import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class UIDefinition {
    public Map<String, View> views = new HashMap<>();
    public Map<String, UIStepDefinition> uiStepDefinitions = new HashMap<>();
    public String artifactPageViewId;

    public void accept(IBlueprintVersionVisitor blueprintVersionVisitor) {
        // HashMap iteration order is unspecified, so visitors must not depend on the order in
        // which views or steps arrive.
        views.forEach((id, view) -> view.accept(blueprintVersionVisitor, id));
        uiStepDefinitions.forEach((id, step) -> step.accept(blueprintVersionVisitor, id) );

        blueprintVersionVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UIDefinition that = (UIDefinition) o;
        return Objects.equals(views, that.views) && Objects.equals(uiStepDefinitions, that.uiStepDefinitions) && Objects.equals(artifactPageViewId, that.artifactPageViewId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(views, uiStepDefinitions, artifactPageViewId);
    }

    /**
     * Keeps the passed maps themselves rather than copies; a null map makes accept throw on
     * forEach.
     */
    public static UIDefinition build(Map<String, View> views, Map<String, UIStepDefinition> uiStepDefinitions, String artifactPageViewId) {
        UIDefinition uiDefinition = new UIDefinition();
        uiDefinition.views = views;
        uiDefinition.uiStepDefinitions = uiStepDefinitions;
        uiDefinition.artifactPageViewId = artifactPageViewId;
        return uiDefinition;
    }
}
