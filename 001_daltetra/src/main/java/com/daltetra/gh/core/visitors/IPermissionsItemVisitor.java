/*
 * Hooks for permission items at three levels: a general item, an artifact item, and a field item
 * passed with its field id. All are empty by default.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.roles.permissions.ArtifactPermissionsItem;
import com.daltetra.gh.core.models.roles.permissions.FieldPermissionsItem;
import com.daltetra.gh.core.models.roles.permissions.PermissionsItem;

@SuppressWarnings("unused")
public interface IPermissionsItemVisitor {
    default void visit(PermissionsItem permissionsItem) {
    }

    default void visit(ArtifactPermissionsItem artifactPermissionsItem) {
    }

    default void visit(String fieldId, FieldPermissionsItem fieldPermissionsItem) {
    }
}
