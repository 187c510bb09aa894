package com.daltetra.gh.core.models.blueprints;

import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

import java.util.Objects;

/**
 * A Python script that users can run on an artifact of a blueprint version; its id is the key in
 * BlueprintVersion.actions.
 */
public class Action {
    public String name;
    public String script;

    public void accept(IBlueprintVersionVisitor blueprintVersionVisitor) {
        blueprintVersionVisitor.visit(this);
    }

    /**
     * Only name and script are compared, because the id lives in the map key. Two entries under
     * different ids can therefore be equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Action that = (Action) o;
        return Objects.equals(name, that.name) && Objects.equals(script, that.script);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, script);
    }
}
