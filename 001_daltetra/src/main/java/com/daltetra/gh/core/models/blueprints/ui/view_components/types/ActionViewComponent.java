/*
 * Component that names an action by plugin id and action id, with its own action label and a list
 * of input parameter strings. It has no child components, so accept visits only its visibility
 * condition, if set, and then the action itself.
 */
package com.daltetra.gh.core.models.blueprints.ui.view_components.types;

import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ActionViewComponent extends ViewComponent {
    public static final String TYPE = "action";

    public String pluginId;
    public String actionId;
    public String actionLabel;
    public List<String> inputParams = new ArrayList<>();

    @Override
    public void accept(IBlueprintVersionVisitor blueprintVersionVisitor) {

        if (visibilityCondition != null) {
            visibilityCondition.accept(blueprintVersionVisitor, this);
        }

        blueprintVersionVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ActionViewComponent that = (ActionViewComponent) o;
        // inputParams is compared as a list, so order and duplicates matter; the three id and
        // label strings are compared null-safely.
        return Objects.equals(pluginId, that.pluginId) && Objects.equals(actionId, that.actionId) && Objects.equals(actionLabel, that.actionLabel) && Objects.equals(inputParams, that.inputParams);
    }

    @Override
    public int hashCode() {
        // Folds the base hash in first, matching the super.equals call above.
        return Objects.hash(super.hashCode(), pluginId, actionId, actionLabel, inputParams);
    }
}
