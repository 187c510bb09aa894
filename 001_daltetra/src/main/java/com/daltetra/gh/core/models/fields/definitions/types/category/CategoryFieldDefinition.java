/*
 * Abstract base for category fields, adding a set of category names to the shared definition. The
 * constructor sets the field type to CATEGORY, takes the source type from the subclass and starts
 * with an empty set. Gson uses CategoryFieldDefinitionSerializer, and equality extends the
 * inherited check with the category set.
 */
package com.daltetra.gh.core.models.fields.definitions.types.category;

import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.serializers.field_definitions.CategoryFieldDefinitionSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

@JsonAdapter(CategoryFieldDefinitionSerializer.class)
public abstract class CategoryFieldDefinition extends FieldDefinition {

    public Set<String> categories;

    protected CategoryFieldDefinition(SourceType sourceType) {
        super(FieldType.CATEGORY, sourceType);
        // Starts empty rather than null, so callers can add categories right away unless the field
        // is later set to null.
        this.categories = new HashSet<>();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        CategoryFieldDefinition that = (CategoryFieldDefinition) o;
        // Set equality ignores order, so {"a","b"} and {"b","a"} count as equal definitions.
        return Objects.equals(categories, that.categories);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), categories);
    }

}
