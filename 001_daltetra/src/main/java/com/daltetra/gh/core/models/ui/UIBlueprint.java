/*
 * Joins a blueprint with its role and permission context for the UI. build stores both references
 * as given, with no null checks.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class UIBlueprint {
    public Blueprint blueprint;
    public AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx;

    public static UIBlueprint build(
        Blueprint blueprint,
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx) {
        UIBlueprint o = new UIBlueprint();
        o.blueprint = blueprint;
        o.assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtx;
        return o;
    }
}
