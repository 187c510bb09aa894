/*
 * Builds a copy of a view component tree that keeps only what an EffectivePermissionsItem lets the
 * user read. filterReadable creates a ViewComponentPermissionFilter and calls accept on the
 * component, which leads to one of the filter's visit methods. Each visit sets the filter's
 * viewComponent to the kept component, to a rebuilt container, or to null when the component is
 * hidden. A container's layout is filtered through LayoutPermissionFilter, whose SequentialLayout
 * visit calls the list form of filterReadable again, so the recursion goes as deep as the
 * containers are nested. A field-value visibility condition hides its component when the field it
 * refers to cannot be read.
 */
package com.daltetra.gh.core.services.roles_and_permissions.helpers;

import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.Layout;
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.SequentialLayout;
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.ViewComponentContainer;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.ActionViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.FieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.visibility.FieldValueVisibilityCondition;
import com.daltetra.gh.core.models.blueprints.ui.view_components.visibility.VisibilityCondition;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;
import com.daltetra.gh.core.models.roles.permissions.FieldPermissionsItem;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class ViewComponentFilter {

    /**
     * Keeps the input order and drops every component that filters to null. An empty list gives an
     * empty list.
     */
    public static List<ViewComponent> filterReadable(List<ViewComponent> viewComponents, EffectivePermissionsItem effectivePermissionsItem) {
        return viewComponents.stream()
                .map(vc -> filterReadable(vc, effectivePermissionsItem))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Returns null when the component is hidden. A new filter instance is created for each
     * component, so no result carries over from one sibling to the next.
     */
    @Nullable
    public static ViewComponent filterReadable(ViewComponent viewComponent, EffectivePermissionsItem effectivePermissionsItem) {
        final ViewComponentPermissionFilter viewComponentPermissionFilter = new ViewComponentPermissionFilter(effectivePermissionsItem);
        viewComponent.accept(viewComponentPermissionFilter);
        return viewComponentPermissionFilter.viewComponent;
    }

    private static class ViewComponentPermissionFilter implements IBlueprintVersionVisitor {

        private final EffectivePermissionsItem effectivePermissionsItem;
        public ViewComponent viewComponent;

        public ViewComponentPermissionFilter(EffectivePermissionsItem effectivePermissionsItem) {
            this.effectivePermissionsItem = effectivePermissionsItem;
        }

        @Override
        public void visit(ActionViewComponent actionViewComponent) {
            // An action is only checked against its visibility condition. Unlike a field, it has
            // no artifact-level or field-level read check.
            if (actionViewComponent.visibilityCondition != null) {
                if (!this.canSeeFieldIdOfVisibilityCondition(actionViewComponent.visibilityCondition)) {
                    viewComponent = null;
                    return;
                }
            }
            viewComponent = actionViewComponent;
        }

        @Override
        public void visit(FieldViewComponent fieldViewComponent) {
            // A field is readable only if all three checks pass: the artifact allows reading, the
            // field has an entry in fieldPermissionsItems, and that entry allows reading. A
            // missing entry counts as a denial. For example, a field whose fieldId has no map
            // entry is hidden even when artifact read is granted.
            if (!effectivePermissionsItem.artifactPermissionsItem.hasReadPermission() ||
                    effectivePermissionsItem.fieldPermissionsItems.get(fieldViewComponent.fieldId) == null ||
                    !effectivePermissionsItem.fieldPermissionsItems.get(fieldViewComponent.fieldId).hasReadPermission()) {
                viewComponent = null;
            } else {
                // The visibility condition is checked only after the field itself passes, so the
                // component is kept only if both the field and the field named in its condition
                // are readable.
                if (fieldViewComponent.visibilityCondition != null && !this.canSeeFieldIdOfVisibilityCondition(fieldViewComponent.visibilityCondition)) {
                    viewComponent = null;
                } else {
                    viewComponent = fieldViewComponent;
                }

            }
        }

        @Override
        public void visit(ViewComponentContainer viewComponentContainer) {
            if (viewComponentContainer.visibilityCondition != null) {
                if (!this.canSeeFieldIdOfVisibilityCondition(viewComponentContainer.visibilityCondition)) {
                    viewComponent = null;
                    return;
                }
            }

            // The filtered container is a new object. The label, description, documentation and
            // condition are copied by reference, and the original container is left unchanged. The
            // container is kept even if every child is filtered out, in which case its layout
            // holds an empty list. A null layout stays null.
            ViewComponentContainer vcc = new ViewComponentContainer();
            vcc.label = viewComponentContainer.label;
            vcc.description = viewComponentContainer.description;
            vcc.documentation = viewComponentContainer.documentation;
            vcc.visibilityCondition = viewComponentContainer.visibilityCondition;
            if (viewComponentContainer.layout != null) {
                final LayoutPermissionFilter layoutPermissionFilter = new LayoutPermissionFilter(effectivePermissionsItem);
                viewComponentContainer.layout.accept(layoutPermissionFilter);
                vcc.layout = layoutPermissionFilter.layout;
            }
            viewComponent = vcc;
        }

        /**
         * Only FieldValueVisibilityCondition is checked. Any other condition type, and any
         * condition that is not a field-value one, returns true. A field-value condition passes
         * only when its fieldId has an entry with read permission.
         */
        private boolean canSeeFieldIdOfVisibilityCondition(VisibilityCondition visibilityCondition) {
            if (visibilityCondition instanceof FieldValueVisibilityCondition) {
                final String targetFieldId = ((FieldValueVisibilityCondition) visibilityCondition).fieldId;
                FieldPermissionsItem targetFieldPermissionsItem = effectivePermissionsItem.fieldPermissionsItems.get(targetFieldId);
                return !(targetFieldPermissionsItem == null || !targetFieldPermissionsItem.hasReadPermission());
            }
            return true;
        }
    }

    /**
     * Rebuilds a container's layout. Only SequentialLayout has a visit method here, so a layout of
     * another kind leaves the layout field at null.
     */
    private static class LayoutPermissionFilter implements IBlueprintVersionVisitor {

        private final EffectivePermissionsItem effectivePermissionsItem;
        public Layout layout;

        public LayoutPermissionFilter(EffectivePermissionsItem effectivePermissionsItem) {
            this.effectivePermissionsItem = effectivePermissionsItem;
        }

        @Override
        public void visit(SequentialLayout sequentialLayout) {
            // A new SequentialLayout is built around the filtered child list, and the original
            // layout's list is left as it was.
            SequentialLayout newLayout = new SequentialLayout();
            newLayout.viewComponents = filterReadable(sequentialLayout.viewComponents, effectivePermissionsItem);
            layout = newLayout;
        }
    }
}
