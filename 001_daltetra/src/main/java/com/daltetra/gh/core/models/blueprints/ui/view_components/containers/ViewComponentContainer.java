/*
 * Component that wraps an optional Layout and, when visited, descends into the layout, then its
 * visibility condition, then itself.
 */
package com.daltetra.gh.core.models.blueprints.ui.view_components.containers;

import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.Objects;

public class ViewComponentContainer extends ViewComponent {
    public static final String TYPE = "container";

    public Layout layout; // Nullable

    @Override
    public void accept(IBlueprintVersionVisitor visitor) {
        // A container with no layout is still visited, together with its visibility condition.
        if (layout != null) {
            layout.accept(visitor);
        }

        if ( visibilityCondition != null ) {
            visibilityCondition.accept(visitor,this);
        }

        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ViewComponentContainer that = (ViewComponentContainer) o;
        // Adds the layout to the base comparison; two containers with null layouts compare equal
        // here.
        return Objects.equals(layout, that.layout);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), layout);
    }
}
