/*
 * Describes one view: its text, an optional root component and an optional analysis definition.
 * accept visits the component tree first and the view last, passing the id under which
 * UIDefinition stores it.
 */
package com.daltetra.gh.core.models.blueprints.ui;

import com.daltetra.gh.core.models.analysis.AnalysisDefinition;
import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.Objects;

import javax.annotation.Nullable;

public class View {
    public String label;
    public String description;

    @UINullable
    public ViewComponent viewComponent;

    @Nullable
    public AnalysisDefinition analysisDefinition;

    public void accept(IBlueprintVersionVisitor visitor, String viewId) {
        // A view may have no component; then only the view itself reaches the visitor.
        if (viewComponent != null ) {
            viewComponent.accept(visitor);
        }

        visitor.visit(this, viewId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        View view = (View) o;
        // analysisDefinition takes part in equality, but accept never hands it to the visitor.
        return Objects.equals(label, view.label) && Objects.equals(description, view.description) && Objects.equals(viewComponent, view.viewComponent) && Objects.equals(analysisDefinition, view.analysisDefinition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, description, viewComponent, analysisDefinition);
    }
}
