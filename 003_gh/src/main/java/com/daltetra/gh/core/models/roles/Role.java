/*
 * A role record with an id, a label and a description. It supports double dispatch through a role
 * visitor, uses value equality over all three fields, and exposes only its id as the identifier
 * for logging.
 */
package com.daltetra.gh.core.models.roles;

import com.daltetra.dip.logging.LoggableAPIResource;
import com.daltetra.gh.core.visitors.IRoleVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

@UIModel
public class Role implements LoggableAPIResource {
    public String id;
    public String label;
    public String description;

    public void accept(IRoleVisitor roleVisitor) {
        roleVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The pattern match also rejects null and non-Role objects, returning false.
        if (!(o instanceof Role role)) return false;
        return Objects.equals(id, role.id) && Objects.equals(label, role.label) && Objects.equals(description, role.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, label, description);
    }

    /**
     * Only the id is set; label and description stay null, so this role equals another only if
     * that one also has null label and description.
     */
    public static Role build(String id) {
        Role role = new Role();
        role.id = id;
        return role;
    }

    public Map<String, Object> getLoggableIdentifiers() {
        // The singleton map cannot be changed, and it holds just the id, which may be null.
        return Collections.singletonMap("id", id);
    }
}
