/*
 * Describes how search results are ordered: one column plus an ASC or DESC direction. The column
 * is polymorphic: by name, by workflow, or by a list of blueprint and field id pairs. The PolyJSON
 * mapping ties each subclass to the string in its TYPE constant. accept sends the visitor into the
 * column before visiting the sort itself. A field column visits itself first and then each field
 * in list order.
 */
package com.daltetra.gh.core.models.search;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.visitors.IArtifactSearchSortVisitor;
import com.daltetra.gh.core.visitors.IFieldSortColumnFieldVisitor;
import com.daltetra.gh.core.visitors.ISortColumnVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@UIModel
public class ArtifactSearchSort {

    public enum SortDirection {
        ASC,
        DESC
    }

    public SortColumn column;
    public SortDirection direction;

    public void accept(IArtifactSearchSortVisitor visitor) {
        // A null column is skipped, so a visitor can receive a sort that has no column, only a
        // direction.
        if (column != null) {
            column.accept(visitor);
        }
        visitor.visit(this);
    }

    public static ArtifactSearchSort build(SortColumn column, SortDirection direction) {
        ArtifactSearchSort artifactSearchSort = new ArtifactSearchSort();
        artifactSearchSort.column = column;
        artifactSearchSort.direction = direction;
        return artifactSearchSort;
    }

    @PolyJSON({
            // Each mapping pairs a subclass with its TYPE string, so changing a TYPE value changes
            // which tag selects that subclass.
            @Mapping(value = NameSortColumn.class, type = NameSortColumn.TYPE),
            @Mapping(value = WorkflowSortColumn.class, type = WorkflowSortColumn.TYPE),
            @Mapping(value = FieldSortColumn.class, type = FieldSortColumn.TYPE)
    })
    abstract public static class SortColumn {
        abstract public void accept(ISortColumnVisitor visitor);
    }

    public static class NameSortColumn extends SortColumn {
        public static final String TYPE = "name";
        @Override
        public void accept(final ISortColumnVisitor visitor) {
            visitor.visit(this);
        }

        public static NameSortColumn build() {
            return new NameSortColumn();
        }
    }

    public static class WorkflowSortColumn extends SortColumn {
        public static final String TYPE = "workflow";

        @Override
        public void accept(final ISortColumnVisitor visitor) {
            visitor.visit(this);
        }

        public static WorkflowSortColumn build() {
            return new WorkflowSortColumn();
        }
    }

    public static class FieldSortColumn extends SortColumn {
        public static final String TYPE = "field";
        public List<FieldSortColumnField> fields = new ArrayList<>();

        @Override
        public void accept(final ISortColumnVisitor visitor) {
            // The order here is the reverse of the parent sort's: for fields [a, b] the calls are
            // visit(column), visit(a), visit(b). Passing this visitor to field.accept only
            // compiles because ISortColumnVisitor is also an IFieldSortColumnFieldVisitor.
            visitor.visit(this);
            fields.forEach(field -> field.accept(visitor));
        }

        public static FieldSortColumn build(FieldSortColumnField... fields) {
            FieldSortColumn fieldSortColumn = new FieldSortColumn();
            // Fields are appended in argument order, which is also their visit order; with no
            // arguments the list stays empty but still accepts additions.
            fieldSortColumn.fields.addAll(Arrays.asList(fields));
            return fieldSortColumn;
        }
    }

    public static class FieldSortColumnField {
        public String blueprintId;
        public String fieldId;

        public void accept(IFieldSortColumnFieldVisitor visitor) {
            visitor.visit(this);
        }

        public static FieldSortColumnField build(String blueprintId, String fieldId) {
            FieldSortColumnField fieldSortColumnField = new FieldSortColumnField();
            fieldSortColumnField.blueprintId = blueprintId;
            fieldSortColumnField.fieldId = fieldId;
            return fieldSortColumnField;
        }
    }

}
