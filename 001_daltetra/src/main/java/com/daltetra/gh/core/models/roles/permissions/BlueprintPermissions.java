/*
 * Groups the permissions of one blueprint: one PermissionsItem that applies to everyone, plus one
 * item per role key. accept walks this tree for a visitor and reports each child before its
 * parent, with the blueprint itself reported last. Equality and hashing cover the id and both
 * permission sets.
 */
package com.daltetra.gh.core.models.roles.permissions;

import com.daltetra.gh.core.visitors.IBlueprintPermissionsVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

@UIModel
public class BlueprintPermissions {
    // *** PUBLIC MEMBERS ***
    public String                                   blueprintId;
    public PermissionsItem                          everyonePermissions = new PermissionsItem();
    public Map<String, PermissionsItem>             rolePermissions = new HashMap<>();

    // *** VISITOR PATTERN ***
    public void accept(IBlueprintPermissionsVisitor blueprintPermissionsVisitor) {
        everyonePermissions.accept(blueprintPermissionsVisitor);
        for (Map.Entry<String, PermissionsItem> entry : rolePermissions.entrySet()) {
            // Each role is reported twice: first with its key here, then again without the key at
            // the end of its own accept. Role order follows HashMap iteration and is unspecified.
            blueprintPermissionsVisitor.visit(entry.getKey(), entry.getValue());
            entry.getValue().accept(blueprintPermissionsVisitor);
        }
        blueprintPermissionsVisitor.visit(this);
    }

    // *** EQUALS AND HASHCODE ***
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BlueprintPermissions that = (BlueprintPermissions) o;
        return Objects.equals(blueprintId, that.blueprintId) &&
               Objects.equals(everyonePermissions, that.everyonePermissions) &&
               Objects.equals(rolePermissions, that.rolePermissions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(blueprintId, everyonePermissions, rolePermissions);
    }
}
