/*
 * Base for components bound to a single field by fieldId; it gives field subclasses one shared
 * accept that visits the visibility condition, if set, and then the component.
 */
package com.daltetra.gh.core.models.blueprints.ui.view_components.types;

import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.Objects;

public abstract class FieldViewComponent extends ViewComponent {
    public String fieldId;

    @Override
    public void accept(IBlueprintVersionVisitor blueprintVersionVisitor) {

        if ( visibilityCondition != null ) {
            visibilityCondition.accept(blueprintVersionVisitor,this);
        }

        blueprintVersionVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        FieldViewComponent that = (FieldViewComponent) o;
        // Adds fieldId to the base equality; subclasses add their own flags after calling this.
        return Objects.equals(fieldId, that.fieldId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), fieldId);
    }
}
