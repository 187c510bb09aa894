/*
 * Field-value comparison operators. At construction, each is bound to a CriterionOperatorsUtils
 * method that decides whether an enriched artifact complies with an
 * ArtifactExistingFieldValueCriterion.
 */
package com.daltetra.gh.core.models.roles.assignments.criteria;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.services.roles_and_permissions.computation.assigned_roles.CriterionOperatorsUtils;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public enum Operator {
    EQUALS(CriterionOperatorsUtils::doFieldValueRuleEqualsOperatorComply),
    NOT_EQUALS(CriterionOperatorsUtils::doFieldValueRuleNotEqualsOperatorComply),
    IN(CriterionOperatorsUtils::doFieldValueRuleInOperatorComply),
    NOT_IN(CriterionOperatorsUtils::doFieldValueRuleNotInOperatorComply),
    CONTAINS(CriterionOperatorsUtils::doFieldValueRuleContainsOperatorComply),
    NOT_CONTAINS(CriterionOperatorsUtils::doFieldValueRuleNotContainsOperatorComply),
    IS_EMPTY(CriterionOperatorsUtils::doFieldValueRuleIsEmptyOperatorComply),
    IS_NOT_EMPTY(CriterionOperatorsUtils::doFieldValueRuleIsNotEmptyOperatorComply);
    
    /**
     * A caller evaluates a criterion through its operator, as in
     * EQUALS.predicate.doComply(criterion, artifact), instead of switching on the constant.
     */
    public OperatorPredicate predicate;

    Operator(OperatorPredicate predicate) {
        this.predicate = predicate;
    }

    @FunctionalInterface
    public interface OperatorPredicate {
        /**
         * Both arguments go unchanged to the bound utility method, and its boolean is the result.
         */
        boolean doComply(ArtifactExistingFieldValueCriterion criterion, EnrichedArtifact artifact);
    }
}
