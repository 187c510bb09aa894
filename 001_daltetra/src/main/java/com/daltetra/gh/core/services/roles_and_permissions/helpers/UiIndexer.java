/*
 * Visitor that sets the absoluteUiIndex of each direct child of a sequential layout to its
 * zero-based list position, stored as a string.
 */
package com.daltetra.gh.core.services.roles_and_permissions.helpers;

import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.SequentialLayout;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.stream.IntStream;

public class UiIndexer implements IBlueprintVersionVisitor {

    @Override
    public void visit(SequentialLayout sequentialLayout) {
        IntStream.range(0, sequentialLayout.viewComponents.size()).forEach(i -> {
            ViewComponent viewComponent = sequentialLayout.viewComponents.get(i);
            // Only the position within this layout is stored, so the third child gets "2" and
            // nothing from any enclosing layout.
            viewComponent.absoluteUiIndex = String.valueOf(i);
        });
    }
}
