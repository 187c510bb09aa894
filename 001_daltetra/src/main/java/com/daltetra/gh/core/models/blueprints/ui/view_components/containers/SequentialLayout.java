/*
 * Layout that holds an ordered list of child components and visits them one after another, in list
 * order, before visiting itself.
 */
package com.daltetra.gh.core.models.blueprints.ui.view_components.containers;

import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SequentialLayout extends Layout {
    public static final String TYPE = "sequential";

    public List<ViewComponent> viewComponents = new ArrayList<>();

    @Override
    public void accept(IBlueprintVersionVisitor visitor) {
        // A null element would throw here; the list starts empty, so a fresh layout visits only
        // itself.
        viewComponents.forEach(vc -> vc.accept(visitor));
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        SequentialLayout that = (SequentialLayout) o;
        // List equality is order-sensitive, so the same children in another order make two layouts
        // unequal.
        return Objects.equals(viewComponents, that.viewComponents);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), viewComponents);
    }
}
