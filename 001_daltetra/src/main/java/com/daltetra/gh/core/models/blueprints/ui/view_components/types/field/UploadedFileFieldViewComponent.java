package com.daltetra.gh.core.models.blueprints.ui.view_components.types.field;

import com.daltetra.gh.core.models.blueprints.ui.view_components.types.FieldViewComponent;

/**
 * Shows an uploaded file field; the JSON type is "uploaded-file-field". It has no settings of its own.
 */
public class UploadedFileFieldViewComponent extends FieldViewComponent {
    /**
     * The JSON type naming this component. Renaming it orphans stored views that use the old
     * string.
     */
    public static final String TYPE = "uploaded-file-field";

    public UploadedFileFieldViewComponent() {
    }
}
