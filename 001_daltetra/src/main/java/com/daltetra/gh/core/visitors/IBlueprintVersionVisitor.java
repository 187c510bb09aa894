/*
 * Empty-default hooks for the parts of a blueprint version: the version itself, its workflow and
 * steps, the UI definition, UI steps and views, view components and layouts, logical hooks and
 * actions. It also inherits the field definition, version id and visibility condition hooks, so
 * one implementor can receive every kind of node found in a version. Nothing here walks the tree;
 * the caller chooses the order and makes the calls.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.blueprints.Action;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.LogicalHook;
import com.daltetra.gh.core.models.blueprints.StepDefinition;
import com.daltetra.gh.core.models.blueprints.WorkflowDefinition;
import com.daltetra.gh.core.models.blueprints.ui.UIDefinition;
import com.daltetra.gh.core.models.blueprints.ui.UIStepDefinition;
import com.daltetra.gh.core.models.blueprints.ui.View;
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.SequentialLayout;
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.ViewComponentContainer;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.ActionViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.FieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.PluginActionViewComponent;

@SuppressWarnings("unused")
public interface IBlueprintVersionVisitor extends IBlueprintVersionIdVisitor, IFieldDefinitionVisitor, IVisibilityConditionVisitor {
    default void visit(BlueprintVersion blueprintVersion) {
    }

    default void visit(WorkflowDefinition workflowDefinition) {
    }

    default void visit(UIDefinition uiDefinition) {
    }

    /**
     * The step id is passed as a separate argument alongside the UI step object, as is the view id
     * for views below.
     */
    default void visit(UIStepDefinition uiStepDefinition, String stepId) {
    }

    default void visit(StepDefinition stepDefinition) {
    }

    default void visit(ActionViewComponent actionViewComponent) {
    }

    default void visit(PluginActionViewComponent pluginActionViewComponent) {
    }

    default void visit(FieldViewComponent fieldViewComponent) {
    }

    /**
     * Receives the general container type. SequentialLayout has its own hook below, and which of
     * the two runs depends on the declared type the caller passes.
     */
    default void visit(ViewComponentContainer viewComponentContainer) {
    }

    default void visit(LogicalHook logicalHook) {
    }

    default void visit(Action action) {
    }

    default void visit(View view, String viewId) {
    }

    default void visit(SequentialLayout sequentialLayout) {
    }
}
