/*
 * Produces a copy of a View whose root component tree has been reduced to what the given
 * permissions allow reading. It uses a visitor that copies the view's label, description and
 * analysisDefinition unchanged. The filtering itself is delegated to ViewComponentFilter.
 */
package com.daltetra.gh.core.services.roles_and_permissions.helpers;

import com.daltetra.gh.core.models.blueprints.ui.View;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

public class ViewFilter {

    public static View filterReadable(View view, String viewId, EffectivePermissionsItem effectivePermissionsItem) {
        final ViewPermissionFilter viewPermissionFilter = new ViewPermissionFilter(effectivePermissionsItem);
        view.accept(viewPermissionFilter, viewId);
        return viewPermissionFilter.view;
    }

    private static class ViewPermissionFilter implements IBlueprintVersionVisitor {

        private final EffectivePermissionsItem effectivePermissionsItem;
        public View view;

        public ViewPermissionFilter(EffectivePermissionsItem effectivePermissionsItem) {
            this.effectivePermissionsItem = effectivePermissionsItem;
        }

        @Override
        public void visit(View view, String viewId) {
            // The root component becomes null when ViewComponentFilter hides it, and stays null
            // when the source view has none. The view itself is always returned, never null.
            View newView = new View();
            newView.label = view.label;
            newView.description = view.description;
            if(view.viewComponent != null) {
                newView.viewComponent = ViewComponentFilter.filterReadable(view.viewComponent, effectivePermissionsItem);
            }
            newView.analysisDefinition = view.analysisDefinition;
            this.view = newView;
        }
    }
}
