/*
 * Checks search field logic nodes as a visitor: each visit method receives one kind of logic and
 * rejects it through ValidatorUtils.validateThat when a required part is missing or malformed. The
 * OR and AND combinators share one helper. That helper demands a non-empty list whose members all
 * report the same field type. Reference logic hands its artifact filter to a fresh
 * ArtifactFilterValidator. The validator keeps no state, so one instance can visit any number of
 * logics.
 */
package com.daltetra.gh.core.services.validation.validators;

import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.search.FieldLogic;
import com.daltetra.gh.core.utils.DateUtils;
import com.daltetra.gh.core.utils.ValidatorUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Validator class for business logics for a field.
 * This class can directly throw validation exceptions when it encounters something wrong 
 * in the field logic that is visited.
 */
public class FieldLogicValidator implements FieldLogic.IFieldLogicVisitor {
    
    /**
     * The emptiness check runs first so that reading element 0 has something to read. That
     * element's type then serves as the reference, e.g. types X, X, Y fail because Y differs from
     * X. Only the direct members of the list are compared here.
     */
    private void validateFieldLogicCombinator(FieldLogic.FieldLogicCombinator fieldLogicCombinator) {
        ValidatorUtils.validateThat(CollectionUtils.isNotEmpty(fieldLogicCombinator.logics), "OR/AND field logic combinator cannot be empty.");
        FieldType fieldType = fieldLogicCombinator.logics.get(0).getFieldType();
        ValidatorUtils.validateThat(
            fieldLogicCombinator.logics.stream().allMatch(l -> l.getFieldType() == fieldType), 
            "All field logic inside an OR/AND combinator must be of the same type."
        );
    }

    @Override
    public void visit(FieldLogic.FieldLogicOr fieldLogicOr) {
        validateFieldLogicCombinator(fieldLogicOr);
    }

    @Override
    public void visit(FieldLogic.FieldLogicAnd fieldLogicAnd) {
        validateFieldLogicCombinator(fieldLogicAnd);
    }

    @Override
    public void visit(FieldLogic.NumberFieldLogic numberFieldLogic) {
        ValidatorUtils.validateThat(numberFieldLogic.condition != null, "Field required: 'condition', on logic of type '%s'", "number");
        ValidatorUtils.validateThat(numberFieldLogic.conditionType != null, "Field required: 'conditionType', on logic of type '%s'", "number");
    }

    @Override
    public void visit(FieldLogic.DateFieldLogic dateFieldLogic) {
        ValidatorUtils.validateThat(dateFieldLogic.condition != null, "Field required: 'condition', on logic of type '%s'", "date");
        // The null check above comes first because the date format test receives the same
        // condition value.
        ValidatorUtils.validateThat(DateUtils.isValidDateString(dateFieldLogic.condition), "Condition on logic of type 'date' is not a valid date format.");
        ValidatorUtils.validateThat(dateFieldLogic.conditionType != null, "Field required: 'conditionType', on logic of type '%s'", "date");
    }

    @Override
    public void visit(FieldLogic.TextFieldLogic textFieldLogic) {
        // The message names the logic's own field type in lower case rather than a fixed word.
        ValidatorUtils.validateThat(textFieldLogic.condition != null, "Field required: 'condition', on logic of type '%s'", textFieldLogic.getFieldType().toString().toLowerCase());
    }

    @Override
    public void visit(FieldLogic.CategoryFieldLogic categoryFieldLogic) {
        ValidatorUtils.validateThat(categoryFieldLogic.condition != null, "Field required: 'condition', on logic of type '%s'", categoryFieldLogic.getFieldType().toString().toLowerCase());
    }

    @Override
    public void visit(FieldLogic.BooleanFieldLogic booleanFieldLogic) {
        // Boolean logic needs only its conditionType to be set; no condition value is checked
        // here.
        ValidatorUtils.validateThat(booleanFieldLogic.conditionType != null, "Field required: 'condition', on logic of type '%s'", "boolean");
    }

    @Override
    public void visit(FieldLogic.ReferenceFieldLogic referenceFieldLogic) {
        ValidatorUtils.validateThat(referenceFieldLogic.artifactFilter != null, "Field required: 'artifactFilter', on logic of type '%s'", "reference");
        // A new filter validator is made for each reference logic, and the null check above guards
        // the accept call.
        ArtifactFilterValidator filterValidator = new ArtifactFilterValidator();
        referenceFieldLogic.artifactFilter.accept(filterValidator);
    }
    
}
