// Stand-in for the platform's value-object base: equals, hashCode and toString over all fields (by reflection).
package com.daltetra.dip.utils;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public abstract class ImmutableValueObject {
    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && EqualsBuilder.reflectionEquals(this, o, false);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this, false);
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }
}
