package com.daltetra.gh.core.models.blueprints.ui.view_components.types.field;

import com.daltetra.gh.core.models.blueprints.ui.view_components.types.FieldViewComponent;

/**
 * Shows a category field; the JSON type is "category-field". It has no settings of its own.
 */
public class CategoryFieldViewComponent extends FieldViewComponent {
    /**
     * The JSON type naming this component. Renaming it orphans stored views using the old string.
     */
    public static final String TYPE = "category-field";

    public CategoryFieldViewComponent() {
    }
}
