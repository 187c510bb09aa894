/*
 * Holds one export row as four public fields, a label, id, type and list of string values, filled
 * in by the constructor.
 */
package com.daltetra.gh.core.services.export;

import java.util.List;

public class ArtifactExportRow {

    // Item label
    public String label;

    // Unique id
    public String id;

    // Type
    public String type;

    // Body
    public List<String> values;

    public ArtifactExportRow(String label, String id, String type, List<String> values) {
        this.label = label;
        this.id = id;
        this.type = type;
        // Keeps the caller's list itself, so later changes to that list show up in this row.
        this.values = values;
    }

}
