/*
 * Visits a field-value visibility condition together with a view component. The default does
 * nothing.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.visibility.FieldValueVisibilityCondition;

public interface IVisibilityConditionVisitor {

	default void visit(FieldValueVisibilityCondition visibilityCondition, ViewComponent viewComponent) {}

}
