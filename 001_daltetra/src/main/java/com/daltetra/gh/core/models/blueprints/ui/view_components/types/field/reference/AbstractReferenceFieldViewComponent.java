/*
 * Adds a select-or-create mode to field view components that reference other items, and makes that
 * mode part of equality. Subclasses chain their own equals and hashCode through this class, after
 * FieldViewComponent's.
 */
package com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.reference;

import com.daltetra.gh.core.models.blueprints.ui.view_components.types.FieldViewComponent;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.Objects;

public abstract class AbstractReferenceFieldViewComponent extends FieldViewComponent {

    public enum SelectOrCreate {
        SELECT_CREATE, SELECT_ONLY, CREATE_ONLY
    }
    
    /**
     * Defaults to SELECT_CREATE, but it is marked UI-nullable, so a null mode can occur; equals
     * and hashCode handle it through Objects.
     */
    @UINullable
    public AbstractReferenceFieldViewComponent.SelectOrCreate selectOrCreate = AbstractReferenceFieldViewComponent.SelectOrCreate.SELECT_CREATE;
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        AbstractReferenceFieldViewComponent that = (AbstractReferenceFieldViewComponent) o;
        return Objects.equals(selectOrCreate, that.selectOrCreate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), selectOrCreate);
    }
}
