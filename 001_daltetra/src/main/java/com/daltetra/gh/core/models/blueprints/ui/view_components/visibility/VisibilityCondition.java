package com.daltetra.gh.core.models.blueprints.ui.view_components.visibility;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.visitors.IVisibilityConditionVisitor;
import com.daltetra.j2ts.annotations.UIModel;

/**
 * Decides whether a view component is shown; the JSON "type" selects the subclass. Holds no state.
 */
@UIModel
@PolyJSON({
        @Mapping(value = FieldValueVisibilityCondition.class, type = FieldValueVisibilityCondition.TYPE)
})
public abstract class VisibilityCondition {

    // The component under test is passed in because a condition holds no reference back to the
    // component it governs.
    public abstract void accept(IVisibilityConditionVisitor visitor, ViewComponent viewComponent);
}
