package com.daltetra.gh.core.models.blueprints.ui.view_components.types.field;

import com.daltetra.gh.core.models.blueprints.ui.view_components.types.FieldViewComponent;

/**
 * Shows a number field; the JSON type is "number-field". It has no settings of its own.
 */
public class NumberFieldViewComponent extends FieldViewComponent {
    /**
     * The JSON type naming this component. Renaming it orphans stored views using the old string.
     */
    public static final String TYPE = "number-field";

    public NumberFieldViewComponent() {
    }
}
