package com.daltetra.gh.core.models.import_export;

import com.daltetra.j2ts.annotations.UIModel;

/**
 * What an imported custom page's visible flag becomes: forced hidden, forced visible, or kept as
 * exported.
 */
@UIModel
public enum CustomPageVisibilityImportBehavior {
    HIDDEN,
    VISIBLE,
    KEEP_EXPORTED
}
