/*
 * Base of UI components in a view, carrying the shared label, description, optional documentation,
 * optional visibility condition and index. Subclasses implement accept; containers, actions and
 * field components visit their layout and visibility condition before the visitor sees the
 * component itself. Subclasses extend equals and hashCode by calling these base versions first and
 * then comparing their own fields.
 */
package com.daltetra.gh.core.models.blueprints.ui.view_components;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.ViewComponentContainer;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.ActionViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.PluginActionViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.BooleanFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.CategoryFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.DateFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.NumberFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.TextFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.TimeSeriesFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.UploadedFileFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.reference.CardReferenceFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.field.reference.TableReferenceFieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.visibility.VisibilityCondition;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.Objects;

/**
 * Ties each concrete subclass to a type name for polymorphic JSON; several names come from a
 * subclass TYPE constant, so changing that constant changes the name used here.
 */
@PolyJSON({
        @Mapping(value = BooleanFieldViewComponent.class, type = "boolean-field"),
        @Mapping(value = CategoryFieldViewComponent.class, type = "category-field"),
        @Mapping(value = DateFieldViewComponent.class, type = "date-field"),
        @Mapping(value = UploadedFileFieldViewComponent.class, type = "uploaded-file-field"),
        @Mapping(value = NumberFieldViewComponent.class, type = "number-field"),
        @Mapping(value = TimeSeriesFieldViewComponent.class, type = TimeSeriesFieldViewComponent.TYPE),
        @Mapping(value = CardReferenceFieldViewComponent.class, type = "card-reference-field"),
        @Mapping(value = TableReferenceFieldViewComponent.class, type = "table-reference-field"),
        @Mapping(value = TextFieldViewComponent.class, type = TextFieldViewComponent.TYPE),
        @Mapping(value = ActionViewComponent.class, type = ActionViewComponent.TYPE),
        @Mapping(value = PluginActionViewComponent.class, type = PluginActionViewComponent.TYPE),
        @Mapping(value = ViewComponentContainer.class, type = ViewComponentContainer.TYPE)
 })
public abstract class ViewComponent {
    public String label;
    public String description;

    @UINullable
    public String documentation;
    // Null means no condition; subclasses then skip visiting it.
    @UINullable
    public VisibilityCondition visibilityCondition;

    // Position of the component in its blueprint version, set by UiIndexer
    public String absoluteUiIndex;

    public abstract void accept(IBlueprintVersionVisitor visitor);

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ViewComponent that = (ViewComponent) o;
        // absoluteUiIndex is left out, so two components that differ only in index are equal and
        // hash alike; the getClass check keeps instances of different subclasses unequal even when
        // every base field matches.
        return Objects.equals(label, that.label) && Objects.equals(description, that.description) && Objects.equals(documentation, that.documentation) && Objects.equals(visibilityCondition, that.visibilityCondition);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields as equals, and subclasses fold this value in through
        // super.hashCode().
        return Objects.hash(label, description, documentation, visibilityCondition);
    }
}
