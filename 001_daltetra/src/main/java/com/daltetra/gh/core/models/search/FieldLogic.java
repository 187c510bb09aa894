/*
 * Models a condition on one field's value as a tree. Leaves test a number, text, date, category
 * list, boolean, or nested artifact filter, and inner nodes join child conditions with AND or OR.
 * Every node can also carry a negation flag and an optional number condition on the field index.
 * PolyJSON maps each TYPE string to its subclass. The nested visitor's methods all default to
 * no-ops, so a visitor overrides only the node kinds it handles. Each accept visits just its own
 * node, so walking children, index logic or nested filters is the visitor's job.
 */
package com.daltetra.gh.core.models.search;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.search.field_condition_types.BooleanConditionType;
import com.daltetra.gh.core.models.search.field_condition_types.DateConditionType;
import com.daltetra.gh.core.models.search.field_condition_types.NumberConditionType;
import com.daltetra.gh.core.models.search.field_condition_types.TextConditionType;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

@PolyJSON({
        @Mapping(value = FieldLogic.NumberFieldLogic.class, type = FieldLogic.NumberFieldLogic.TYPE),
        @Mapping(value = FieldLogic.TextFieldLogic.class, type = FieldLogic.TextFieldLogic.TYPE),
        @Mapping(value = FieldLogic.ReferenceFieldLogic.class, type = FieldLogic.ReferenceFieldLogic.TYPE),
        @Mapping(value = FieldLogic.BooleanFieldLogic.class, type = FieldLogic.BooleanFieldLogic.TYPE),
        @Mapping(value = FieldLogic.DateFieldLogic.class, type = FieldLogic.DateFieldLogic.TYPE),
        @Mapping(value = FieldLogic.CategoryFieldLogic.class, type = FieldLogic.CategoryFieldLogic.TYPE),
        @Mapping(value = FieldLogic.FieldLogicAnd.class, type = FieldLogic.FieldLogicAnd.TYPE),
        @Mapping(value = FieldLogic.FieldLogicOr.class, type = FieldLogic.FieldLogicOr.TYPE),
})
abstract public class FieldLogic {

    // Each leaf returns a fixed type, while combinators derive theirs from their first child.
    public abstract FieldType getFieldType();
    public abstract void accept(IFieldLogicVisitor fieldLogicVisitor);

    // Optional condition on the field's numeric index.
    @UINullable
    public NumberFieldLogic indexLogic;

    // Being a primitive, this field can never be null despite the nullable marker; it defaults to
    // false. Among the factories, only NumberFieldLogic.build sets it, so other nodes keep false
    // unless the field is assigned directly.
    @UINullable
    public boolean negateCondition = false;

    public interface IFieldLogicVisitor {
        /**
         * Any kind a visitor does not override is silently ignored rather than rejected.
         */
        default void visit(FieldLogicAnd fieldLogicAnd) {}
        default void visit(FieldLogicOr fieldLogicOr) {}
        default void visit(TextFieldLogic textFieldLogic) {}
        default void visit(CategoryFieldLogic categoryFieldLogic) {}
        default void visit(NumberFieldLogic numberFieldLogic) {}
        default void visit(DateFieldLogic dateFieldLogic) {}
        default void visit(ReferenceFieldLogic referenceFieldLogic) {}
        default void visit(BooleanFieldLogic booleanFieldLogic) {}
    }

    public static class NumberFieldLogic extends FieldLogic {
        public static final String TYPE = "number";

        @Override
        public FieldType getFieldType() {
            return FieldType.NUMBER;
        }

        public NumberConditionType conditionType;

        /**
         * Boxed, so it can hold null; build stores whatever value it is given.
         */
        public Double condition;

        /**
         * For example, build(type, 5.0, true) stores 5.0 with negateCondition set to true; what
         * each condition type means is defined by NumberConditionType.
         */
        public static NumberFieldLogic build(NumberConditionType conditionType, Double condition, boolean negateCondition) {
            NumberFieldLogic numberFieldLogic = new NumberFieldLogic();
            numberFieldLogic.conditionType = conditionType;
            numberFieldLogic.condition = condition;
            numberFieldLogic.negateCondition = negateCondition;
            return numberFieldLogic;
        }

        @Override
        public void accept(IFieldLogicVisitor fieldLogicVisitor) {
            fieldLogicVisitor.visit(this);
        }
    }

    public static class TextFieldLogic extends FieldLogic {
        public static final String TYPE = "text";

        @Override
        public FieldType getFieldType() {
            return FieldType.TEXT;
        }

        public TextConditionType conditionType;

        public String condition;

        /**
         * Being a primitive, this field reads as false when never set.
         */
        @UINullable
        public boolean caseSensitive = false;

        public static TextFieldLogic build(TextConditionType conditionType, String condition, boolean caseSensitive) {
            TextFieldLogic textFieldLogic = new TextFieldLogic();
            textFieldLogic.conditionType = conditionType;
            textFieldLogic.condition = condition;
            textFieldLogic.caseSensitive = caseSensitive;
            return textFieldLogic;
        }

        @Override
        public void accept(IFieldLogicVisitor fieldLogicVisitor) {
            fieldLogicVisitor.visit(this);
        }
    }

    public static class DateFieldLogic extends FieldLogic {
        public static final String TYPE = "date";

        @Override
        public FieldType getFieldType() {
            return FieldType.DATE;
        }

        public DateConditionType conditionType;

        /**
         * Kept as a plain string from build's datetime argument; no parsing or format check
         * happens here.
         */
        public String condition;

        public static DateFieldLogic build(DateConditionType conditionType, String datetime) {
            DateFieldLogic dateFieldLogic = new DateFieldLogic();
            dateFieldLogic.conditionType = conditionType;
            dateFieldLogic.condition = datetime;
            return dateFieldLogic;
        }

        @Override
        public void accept(IFieldLogicVisitor fieldLogicVisitor) {
            fieldLogicVisitor.visit(this);
        }
    }

    public static class CategoryFieldLogic extends FieldLogic {
        public static final String TYPE = "category";

        @Override
        public FieldType getFieldType() {
            return FieldType.CATEGORY;
        }

        /**
         * Stores the list passed to build without copying it or checking for null or empty.
         */
        public List<String> condition;

        public static CategoryFieldLogic build(List<String> condition) {
            CategoryFieldLogic categoryFieldLogic = new CategoryFieldLogic();
            categoryFieldLogic.condition = condition;
            return categoryFieldLogic;
        }

        @Override
        public void accept(IFieldLogicVisitor fieldLogicVisitor) {
            fieldLogicVisitor.visit(this);
        }
    }

    public static class ReferenceFieldLogic extends FieldLogic {
        public static final String TYPE = "reference";

        @Override
        public FieldType getFieldType() {
            return FieldType.REFERENCE;
        }

        /**
         * Nests a whole artifact filter, which makes the condition tree recursive through filters;
         * accept does not descend into it.
         */
        public ArtifactFilter artifactFilter;

        public static ReferenceFieldLogic build(ArtifactFilter artifactFilter) {
            ReferenceFieldLogic referenceFieldLogic = new ReferenceFieldLogic();
            referenceFieldLogic.artifactFilter = artifactFilter;
            return referenceFieldLogic;
        }

        @Override
        public void accept(IFieldLogicVisitor fieldLogicVisitor) {
            fieldLogicVisitor.visit(this);
        }
    }

    public static class BooleanFieldLogic extends FieldLogic {
        public static final String TYPE = "boolean";

        @Override
        public FieldType getFieldType() {
            return FieldType.BOOLEAN;
        }

        /**
         * This leaf has only a condition type and no operand value.
         */
        public BooleanConditionType conditionType;

        public static BooleanFieldLogic build(BooleanConditionType conditionType) {
            BooleanFieldLogic booleanFieldLogic = new BooleanFieldLogic();
            booleanFieldLogic.conditionType = conditionType;
            return booleanFieldLogic;
        }

        @Override
        public void accept(IFieldLogicVisitor fieldLogicVisitor) {
            fieldLogicVisitor.visit(this);
        }
    }

    // Shared base of AND and OR that supplies getFieldType and leaves accept to each subclass.
    public abstract static class FieldLogicCombinator extends FieldLogic {
        public List<FieldLogic> logics = new ArrayList<>();

        @Override
        public FieldType getFieldType() {
            // A null list and an empty list both throw ValidationException, so asking for the type
            // of an empty AND or OR fails instead of returning a value.
            if (CollectionUtils.isEmpty(logics)) {
                throw new ValidationException("Logics shouldn't be empty");
            }
            // Only the first child is consulted. For example, an AND of [number, text] reports
            // NUMBER. A first child that is itself a combinator recurses, down to the leftmost
            // leaf.
            return logics.get(0).getFieldType();
        }
    }

    public static class FieldLogicAnd extends FieldLogicCombinator {
        public static final String TYPE = "and";

        public static FieldLogicAnd build(List<FieldLogic> logics) {
            FieldLogicAnd logicAnd = new FieldLogicAnd();
            // The list is stored as given, so later changes to the caller's list show up in this
            // node.
            logicAnd.logics = logics;
            return logicAnd;
        }

        @Override
        public void accept(IFieldLogicVisitor fieldLogicVisitor) {
            // Only this node is visited; the children in logics are not, so a visitor must recurse
            // into them itself.
            fieldLogicVisitor.visit(this);
        }

    }

    public static class FieldLogicOr extends FieldLogicCombinator {
        public static final String TYPE = "or";

        public static FieldLogicOr build(List<FieldLogic> logics) {
            FieldLogicOr logicOr = new FieldLogicOr();
            logicOr.logics = logics;
            return logicOr;
        }

        @Override
        public void accept(IFieldLogicVisitor fieldLogicVisitor) {
            // As with AND, only this node is visited, not its children.
            fieldLogicVisitor.visit(this);
        }
    }
}
