/*
 * Abstract base for every field definition, holding the label, description, required flag, an
 * optional list cardinality config and an optional analysis definition. Field type and source type
 * are final and set only through the protected constructor, so a subclass fixes both when it is
 * built. Subclasses implement accept to dispatch to a visitor, together with the id of the field.
 * Gson uses FieldDefinitionSerializer, and equality and hashing cover all seven shared fields.
 */
package com.daltetra.gh.core.models.fields.definitions;

import com.daltetra.gh.core.models.analysis.AnalysisDefinition;
import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.serializers.field_definitions.FieldDefinitionSerializer;
import com.daltetra.gh.core.visitors.IFieldDefinitionVisitor;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.gson.annotations.JsonAdapter;

import java.util.Objects;

/**
 * Represents a field definition as can be seen by server side operations
 * <p>
 * Field might be related to item attributes, or provide specific configuration for typed field. This class is the mother of them all.
 */
@JsonAdapter(FieldDefinitionSerializer.class)
@UIModel
public abstract class FieldDefinition {
    public String label;
    @UINullable
    public String description;
    /**
     * Final, so a definition's type and source cannot change after construction.
     */
    public final FieldType fieldType;
    public final SourceType sourceType;
    public boolean required;

    @UINullable
    public ListConfig listConfig;
    @UINullable
    public AnalysisDefinition analysisDefinition;

    protected FieldDefinition(FieldType fieldType, SourceType sourceType) {
        this.fieldType = fieldType;
        this.sourceType = sourceType;
    }

    /**
     * The field id is passed in because this class stores no id of its own.
     */
    public abstract void accept(IFieldDefinitionVisitor visitor, String fieldId);

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes, not instanceof, means two different subclasses are never equal
        // even when every shared field matches.
        if (o == null || getClass() != o.getClass()) return false;
        FieldDefinition that = (FieldDefinition) o;
        return required == that.required &&
                Objects.equals(label, that.label) &&
                Objects.equals(description, that.description) &&
                fieldType == that.fieldType &&
                sourceType == that.sourceType &&
                Objects.equals(listConfig, that.listConfig) &&
                Objects.equals(analysisDefinition, that.analysisDefinition);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, keeping equal objects at equal hashes.
        return Objects.hash(label, description, fieldType, sourceType, required, listConfig, analysisDefinition);
    }

    /**
     * Optional lower and upper bounds on how many values a list field may hold; either bound may
     * be null, and null equals null in the comparison below.
     */
    public static class ListConfig {

        @UINullable
        public Integer cardinalityMin;

        @UINullable
        public Integer cardinalityMax;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ListConfig that = (ListConfig) o;
            return Objects.equals(cardinalityMin, that.cardinalityMin) && Objects.equals(cardinalityMax, that.cardinalityMax);
        }

        @Override
        public int hashCode() {
            return Objects.hash(cardinalityMin, cardinalityMax);
        }
    }
}
