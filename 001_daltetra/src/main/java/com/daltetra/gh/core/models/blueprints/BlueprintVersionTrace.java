/*
 * Links a blueprint version id to its status and an optional origin version id, with value
 * equality and visitor support that visits the id before the trace.
 */
package com.daltetra.gh.core.models.blueprints;

import com.daltetra.gh.core.visitors.IBlueprintVersionTraceVisitor;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.Objects;

@UIModel
public class BlueprintVersionTrace {
    public BlueprintVersionId blueprintVersionId;

    public BlueprintVersionStatus status;

    @UINullable
    public String originVersionId;

    /**
     * The id is visited before the trace itself, and blueprintVersionId must be non-null, because
     * it is dereferenced without a check.
     */
    public void accept(IBlueprintVersionTraceVisitor blueprintVersionTraceVisitor) {
        blueprintVersionId.accept(blueprintVersionTraceVisitor);
        blueprintVersionTraceVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        BlueprintVersionTrace that = (BlueprintVersionTrace) o;
        // status is an enum, so == compares it directly; a null status equals only another null
        // status.
        return Objects.equals(blueprintVersionId, that.blueprintVersionId) && status == that.status
                && Objects.equals(originVersionId, that.originVersionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(blueprintVersionId, status, originVersionId);
    }
}
