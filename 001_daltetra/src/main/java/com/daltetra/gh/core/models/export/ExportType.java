/*
 * Names the two export formats, CSV and PDF, marked with UIModel.
 */
package com.daltetra.gh.core.models.export;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public enum ExportType {
    CSV, PDF
}
