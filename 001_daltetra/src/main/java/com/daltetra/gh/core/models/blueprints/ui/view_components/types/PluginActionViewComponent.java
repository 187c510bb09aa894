/*
 * Models a UI element that points at a plugin action by plugin id, action id and label, and
 * carries a list of input parameter strings. It supports visitor traversal and field-by-field
 * equality.
 */
package com.daltetra.gh.core.models.blueprints.ui.view_components.types;

import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PluginActionViewComponent extends ViewComponent {
    public static final String TYPE = "plugin-action";

    public String pluginId;
    public String actionId;
    public String actionLabel;
    public List<String> inputParams = new ArrayList<>();

    @Override
    public void accept(IBlueprintVersionVisitor blueprintVersionVisitor) {
        // When a visibility condition is set, it is visited before the component itself, with this
        // component passed to it. The visitor therefore sees the condition first.
        if (visibilityCondition != null) {
            visibilityCondition.accept(blueprintVersionVisitor, this);
        }
        blueprintVersionVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Inherited ViewComponent state is compared first. Two instances that differ only in
        // inherited fields are unequal, and the parameter lists must match element by element in
        // order.
        if (!super.equals(o)) return false;
        PluginActionViewComponent that = (PluginActionViewComponent) o;
        return Objects.equals(pluginId, that.pluginId) && Objects.equals(actionId, that.actionId) && Objects.equals(actionLabel, that.actionLabel) && Objects.equals(inputParams, that.inputParams);
    }

    @Override
    public int hashCode() {
        // The superclass hash is folded in because equals also checks the superclass fields.
        return Objects.hash(super.hashCode(), pluginId, actionId, actionLabel, inputParams);
    }
}
