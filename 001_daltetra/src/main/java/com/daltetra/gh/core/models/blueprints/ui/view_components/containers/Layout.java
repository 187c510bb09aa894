package com.daltetra.gh.core.models.blueprints.ui.view_components.containers;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

/**
 * How a container arranges its components; the JSON "type" selects the subclass.
 */
@PolyJSON({
        @Mapping(value = SequentialLayout.class, type = SequentialLayout.TYPE)
})
public abstract class Layout {

    public abstract void accept(IBlueprintVersionVisitor visitor);

    // Any two instances of the same subclass are equal, since no fields are compared. A subclass
    // that adds fields must override both methods.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o != null && getClass() == o.getClass();
    }

    @Override
    public int hashCode() {
        // Depends only on the class, matching equals.
        return getClass().hashCode();
    }
}
