package com.daltetra.gh.core.models.actions;

import com.daltetra.gh.core.visitors.IInstanceActionVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

/**
 * A Python script that users can run on the whole instance (not on one artifact), stored in the
 * actions table.
 */
@UIModel
public class InstanceAction {
    public String id;
    public String name;
    public String script;

    /**
     * No-argument constructor that leaves every field null until it is populated.
     */
    public InstanceAction() {
    }

    public void accept(IInstanceActionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InstanceAction that = (InstanceAction) o;
        // All three fields take part, so the same id with an edited script or name counts as a
        // different action.
        return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(script, that.script);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, script);
    }
}
