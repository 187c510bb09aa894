/*
 * Table variant of a reference field view component: it carries ArtifactTableSettings and adds
 * them to the inherited equality chain after the select-or-create mode.
 */
package com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.reference;

import com.daltetra.gh.core.models.commons.ArtifactTableSettings;

import java.util.Objects;

public class TableReferenceFieldViewComponent extends AbstractReferenceFieldViewComponent  {

    public static final String TYPE = "table-reference-field";

    /**
     * Starts as a fresh settings object rather than null, so a newly built component never shares
     * its settings with another and equality compares settings contents.
     */
    public ArtifactTableSettings artifactTableSettings = new ArtifactTableSettings();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        TableReferenceFieldViewComponent that = (TableReferenceFieldViewComponent) o;
        return Objects.equals(artifactTableSettings, that.artifactTableSettings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), artifactTableSettings);
    }

}
