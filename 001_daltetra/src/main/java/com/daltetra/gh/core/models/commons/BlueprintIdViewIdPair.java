package com.daltetra.gh.core.models.commons;

import com.daltetra.gh.core.visitors.IBlueprintIdViewIdPairVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

/**
 * Points at one view of one blueprint.
 */
@UIModel
public class BlueprintIdViewIdPair {
    public String blueprintId;
    public String viewId;

    public void accept(IBlueprintIdViewIdPairVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BlueprintIdViewIdPair that = (BlueprintIdViewIdPair) o;
        // Both ids must match. A null id equals only another null id.
        return Objects.equals(blueprintId, that.blueprintId) && Objects.equals(viewId, that.viewId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(blueprintId, viewId);
    }
}
