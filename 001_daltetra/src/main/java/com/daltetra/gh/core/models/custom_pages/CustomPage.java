/*
 * Abstract base of custom pages. It keeps the id, name, icon and visibility flag shared by all
 * page kinds, and maps five subclasses to their TYPE strings for polymorphic JSON. Each subclass
 * must report its type and accept a page visitor. Subclasses either inherit this equals or call it
 * before comparing their own fields.
 */
package com.daltetra.gh.core.models.custom_pages;

import com.daltetra.dip.logging.LoggableAPIResource;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.visitors.ICustomPageVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

@UIModel
@PolyJSON(
        {
                @Mapping(value = StandardCustomPage.class, type = StandardCustomPage.TYPE),
                @Mapping(value = CustomHTMLCustomPage.class, type = CustomHTMLCustomPage.TYPE),
                @Mapping(value = ArtifactTableCustomPage.class, type = ArtifactTableCustomPage.TYPE),
                @Mapping(value = ArtifactMatrixCustomPage.class, type = ArtifactMatrixCustomPage.TYPE),
                @Mapping(value = ArtifactKanbanViewCustomPage.class, type = ArtifactKanbanViewCustomPage.TYPE)
        })
public abstract class CustomPage implements LoggableAPIResource {

    public String id;
    public String name;
    public String icon;

    // Pages start hidden unless visible is set.
    public boolean visible = false;

    public abstract String getType();

    public abstract void accept(ICustomPageVisitor customPageVisitor);

    @Override
    public Map<String, Object> getLoggableIdentifiers() {
        // Logging identifies a page by its id only. Collections.singletonMap returns an
        // unmodifiable one-entry map and accepts a null id.
        return Collections.singletonMap("id", id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CustomPage that = (CustomPage) o;
        return visible == that.visible && Objects.equals(id, that.id) && Objects.equals(name, that.name) &&
                Objects.equals(icon, that.icon);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, icon, visible);
    }
}
