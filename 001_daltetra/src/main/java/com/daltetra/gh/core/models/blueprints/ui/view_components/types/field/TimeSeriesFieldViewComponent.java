/*
 * Time-series field component adding one flag, detailed, which is false unless set; it relies on
 * the visiting of FieldViewComponent.
 */
package com.daltetra.gh.core.models.blueprints.ui.view_components.types.field;

import com.daltetra.gh.core.models.blueprints.ui.view_components.types.FieldViewComponent;

import java.util.Objects;

public class TimeSeriesFieldViewComponent extends FieldViewComponent {
    public static final String TYPE = "time-series-field";

    public boolean detailed;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        TimeSeriesFieldViewComponent that = (TimeSeriesFieldViewComponent) o;
        // A detailed and a non-detailed component for the same fieldId are therefore unequal.
        return detailed == that.detailed;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), detailed);
    }
}
