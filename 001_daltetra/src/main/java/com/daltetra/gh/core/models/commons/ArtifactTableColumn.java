package com.daltetra.gh.core.models.commons;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.visitors.IArtifactTableColumnVisitor;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.List;
import java.util.Objects;

/**
 * One column of an artifact table; the JSON "type" selects the kind of column.
 */
@UIModel
@PolyJSON({
        // Each mapping ties a JSON type string to a nested class through that class's TYPE
        // constant. Adding a kind of column needs both a constant and an entry here.
        @Mapping(value = ArtifactTableColumn.ArtifactTableNameColumn.class, type = ArtifactTableColumn.ArtifactTableNameColumn.TYPE),
        @Mapping(value = ArtifactTableColumn.ArtifactTableWorkflowColumn.class, type = ArtifactTableColumn.ArtifactTableWorkflowColumn.TYPE),
        @Mapping(value = ArtifactTableColumn.ArtifactTableViewsColumn.class, type = ArtifactTableColumn.ArtifactTableViewsColumn.TYPE),
        @Mapping(value = ArtifactTableColumn.ArtifactTableEditRowColumn.class, type = ArtifactTableColumn.ArtifactTableEditRowColumn.TYPE)
})
public abstract class ArtifactTableColumn {
    // Shared by every kind of column and the only field the base equality compares.
    public String label;

    public void accept(IArtifactTableColumnVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The class check keeps a name column and a workflow column with the same label unequal.
        if (o == null || getClass() != o.getClass()) return false;
        ArtifactTableColumn that = (ArtifactTableColumn) o;
        return Objects.equals(label, that.label);
    }

    @Override
    public int hashCode() {
        // The class is hashed alongside the label so that hashing stays consistent with the
        // class-aware equals.
        return Objects.hash(getClass(), label);
    }

    /** The artifact name. */
    @UIModel
    public static class ArtifactTableNameColumn extends ArtifactTableColumn {
        public static final String TYPE = "name";
    }

    /** The artifact's workflow status. */
    @UIModel
    public static class ArtifactTableWorkflowColumn extends ArtifactTableColumn {
        public static final String TYPE = "workflow";
    }

    /** The content of one view per blueprint, for artifacts of those blueprints. */
    @UIModel
    public static class ArtifactTableViewsColumn extends ArtifactTableColumn {
        public static final String TYPE = "views";

        @UINullable
        public List<BlueprintIdViewIdPair> blueprintIdViewIdPairs;

        @Override
        public void accept(IArtifactTableColumnVisitor visitor) {
            // The list may be null. In that case only the column itself is visited.
            if (blueprintIdViewIdPairs != null) {
                blueprintIdViewIdPairs.forEach(pair -> pair.accept(visitor));
            }
            // The pairs are visited before the column, so a visitor sees a column's pairs ahead of
            // the column.
            super.accept(visitor);
        }

        @Override
        public boolean equals(Object o) {
            // super.equals has already rejected null and other classes, so the cast below cannot
            // fail.
            if (!super.equals(o)) return false;
            ArtifactTableViewsColumn that = (ArtifactTableViewsColumn) o;
            // The pairs compare in order, so the same pairs in a different order are unequal.
            return Objects.equals(blueprintIdViewIdPairs, that.blueprintIdViewIdPairs);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), blueprintIdViewIdPairs);
        }
    }

    /** A button to edit the row in place. */
    @UIModel
    public static class ArtifactTableEditRowColumn extends ArtifactTableColumn {
        public static final String TYPE = "edit-row";
    }
}
