/*
 * Blueprint permissions hooks: one for the whole object and one taking a role id with its
 * permissions item. Item-level hooks are inherited.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.models.roles.permissions.PermissionsItem;

public interface IBlueprintPermissionsVisitor extends IPermissionsItemVisitor {
    default void visit(BlueprintPermissions blueprintPermissions) {
    }

    default void visit(String roleId, PermissionsItem value) {
    }
}
