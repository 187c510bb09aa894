/*
 * Text field component adding one flag, keepSourceFormat, which defaults to false; visiting is
 * inherited from FieldViewComponent.
 */
package com.daltetra.gh.core.models.blueprints.ui.view_components.types.field;

import com.daltetra.gh.core.models.blueprints.ui.view_components.types.FieldViewComponent;

import java.util.Objects;

public class TextFieldViewComponent extends FieldViewComponent {
    public static final String TYPE = "text-field";

    public boolean keepSourceFormat = false;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        TextFieldViewComponent that = (TextFieldViewComponent) o;
        // Two text fields with the same fieldId and base fields still differ when only
        // keepSourceFormat differs.
        return keepSourceFormat == that.keepSourceFormat;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), keepSourceFormat);
    }
}
