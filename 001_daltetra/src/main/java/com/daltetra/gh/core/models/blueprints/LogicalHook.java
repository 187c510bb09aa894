package com.daltetra.gh.core.models.blueprints;

import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

/**
 * A Python script run on artifacts of a blueprint version during the given write phases; it is
 * sent to the kernel as is.
 */
public class LogicalHook {
    public String name;
    /**
     * Starts as an empty list rather than null, so a freshly built hook can be iterated without a
     * check.
     */
    public Collection<HookPhase> phases = new ArrayList<>();
    public String script;

    public void accept(IBlueprintVersionVisitor blueprintVersionVisitor) {
        blueprintVersionVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogicalHook that = (LogicalHook) o;
        // Phases compare by the collection's own equals. For two lists order counts, so the same
        // phases in another order are unequal.
        return Objects.equals(name, that.name) && Objects.equals(phases, that.phases) && Objects.equals(script, that.script);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, phases, script);
    }
}
