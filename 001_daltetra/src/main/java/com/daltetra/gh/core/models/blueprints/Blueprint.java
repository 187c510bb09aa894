/*
 * Holds a blueprint's identity and display attributes as public fields, hands itself to a visitor,
 * and compares by all five fields.
 */
package com.daltetra.gh.core.models.blueprints;

import com.daltetra.dip.logging.LoggableAPIResource;
import com.daltetra.gh.core.visitors.IBlueprintVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

@UIModel
public class Blueprint implements LoggableAPIResource {
    public String id;

    public String name;

    public String icon;

    public String color;

    public String backgroundColor;

    /**
     * The visitor receives this object directly; no nested parts are visited first, unlike the
     * version model.
     */
    public void accept(IBlueprintVisitor blueprintVisitor) {
        blueprintVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Blueprint blueprint = (Blueprint) o;
        // Equality and hashCode use the same five fields, so two instances with the same id but a
        // different name or color are not equal; null fields compare equal only to null.
        return Objects.equals(id, blueprint.id) && Objects.equals(name, blueprint.name)
                && Objects.equals(icon, blueprint.icon) && Objects.equals(color, blueprint.color)
                && Objects.equals(backgroundColor, blueprint.backgroundColor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, icon, color, backgroundColor);
    }

    @Override
    public Map<String, Object> getLoggableIdentifiers() {
        // Only the id is exposed for logging; singletonMap accepts a null value, so an unset id
        // yields a map of id to null.
        return Collections.singletonMap("id", id);
    }
}
