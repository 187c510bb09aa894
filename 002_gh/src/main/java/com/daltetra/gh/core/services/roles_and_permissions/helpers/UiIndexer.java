package com.daltetra.gh.core.services.roles_and_permissions.helpers;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.SequentialLayout;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.stream.IntStream;

public class UiIndexer implements IBlueprintVersionVisitor {

    private final String bpvId;

    private int nextIndex = 0;

    public UiIndexer(BlueprintVersionId bpvId) {
        // Prefix shared by every index this visitor assigns, for example blueprint "bp" and
        // version "v1" give "bp_v1".
        this.bpvId = bpvId.blueprintId + "_" + bpvId.versionId;
    }

    @Override
    public void visit(SequentialLayout sequentialLayout) {
        // A running position across all visited layouts is appended, so a component gets
        // "bp_v1_0", "bp_v1_1" and so on, and components of two different sequential layouts in
        // the same version receive distinct indices.
        IntStream.range(0, sequentialLayout.viewComponents.size()).forEach(index -> {
            final ViewComponent viewComponent = sequentialLayout.viewComponents.get(index);
            viewComponent.absoluteUiIndex = bpvId + "_" + nextIndex++;
        });
    }
}
