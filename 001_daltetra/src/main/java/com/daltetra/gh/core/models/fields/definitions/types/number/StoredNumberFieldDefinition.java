package com.daltetra.gh.core.models.fields.definitions.types.number;

import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.visitors.IFieldDefinitionVisitor;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.Objects;

/**
 * The stored variant: values are entered and persisted, not computed.
 */
public class StoredNumberFieldDefinition extends NumberFieldDefinition {
    /**
     * May be null. No check here ties min to max, so min may exceed max.
     */
    @UINullable
    public Double min;
    @UINullable
    public Double max;

    public StoredNumberFieldDefinition() {
        super(SourceType.STORE);
    }

    @Override
    public void accept(IFieldDefinitionVisitor visitor, String fieldId) {
        visitor.visit(this, fieldId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        StoredNumberFieldDefinition that = (StoredNumberFieldDefinition) o;
        // Double.equals compares bit patterns. As a result 0.0 and -0.0 are unequal, while NaN
        // equals NaN.
        return Objects.equals(min, that.min) &&
                Objects.equals(max, that.max);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), min, max);
    }
}
