/*
 * Holds an ordered list of step definitions, visits each step before itself, and looks up steps by
 * id.
 */
package com.daltetra.gh.core.models.blueprints;

import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class WorkflowDefinition {
    public List<StepDefinition> stepDefinitions = new ArrayList<>();

    public void accept(IBlueprintVersionVisitor blueprintVersionVisitor) {
        stepDefinitions.forEach(stepDefinition -> stepDefinition.accept(blueprintVersionVisitor));
        blueprintVersionVisitor.visit(this);
    }

    /**
     * Returns the first step whose id matches, using a null-safe comparison, so a null stepId
     * matches a step with a null id. Duplicate ids resolve to the earliest step in list order, and
     * no match gives an empty Optional.
     */
    public Optional<StepDefinition> findStepDefinitionById(String stepId) {
        return stepDefinitions.stream().filter(stepDefinition -> StringUtils.equals(stepDefinition.id, stepId))
                .findFirst();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        WorkflowDefinition that = (WorkflowDefinition) o;
        // List equality makes step order significant: the same steps in a different order are not
        // equal.
        return Objects.equals(stepDefinitions, that.stepDefinitions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stepDefinitions);
    }
}
