package com.daltetra.gh.core.models.blueprints.ui.view_components.types.field;

import com.daltetra.gh.core.models.blueprints.ui.view_components.types.FieldViewComponent;

/**
 * Shows a yes/no field; the JSON type is "boolean-field". It has no settings of its own.
 */
public class BooleanFieldViewComponent extends FieldViewComponent {
    /**
     * The JSON type naming this component. Renaming it orphans stored views using the old string.
     */
    public static final String TYPE = "boolean-field";

    public BooleanFieldViewComponent() {
    }
}
