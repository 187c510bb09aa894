package com.daltetra.gh.core.models.commons;

import com.daltetra.gh.core.visitors.IArtifactTableSettingsVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The ordered columns of an artifact table.
 */
@UIModel
public class ArtifactTableSettings {
    /**
     * List order is the display order of the columns. The list starts empty rather than null.
     */
    public List<ArtifactTableColumn> artifactTableColumns = new ArrayList<>();

    public ArtifactTableSettings() {
    }

    public void accept(IArtifactTableSettingsVisitor visitor) {
        // Guards against a null list, which can still be assigned despite the initialiser.
        if (artifactTableColumns != null) {
            artifactTableColumns.forEach(column -> column.accept(visitor));
        }
        // Every column is visited before the settings object itself.
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ArtifactTableSettings that = (ArtifactTableSettings) o;
        // Column order takes part in equality, so reordering columns yields unequal settings.
        return Objects.equals(artifactTableColumns, that.artifactTableColumns);
    }

    @Override
    public int hashCode() {
        return Objects.hash(artifactTableColumns);
    }
}
