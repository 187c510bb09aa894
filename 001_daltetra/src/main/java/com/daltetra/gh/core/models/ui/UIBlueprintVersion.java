/*
 * Gathers what the UI shows for one blueprint version: the blueprint, the version, its trace, the
 * role and permission context, and optional signoff configurations. build assigns all five in one
 * call with no checks. Only the signoff list is marked nullable, both for Java callers and for the
 * UI model.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.List;

import javax.annotation.Nullable;

@UIModel
public class UIBlueprintVersion {
    public Blueprint blueprint;
    public BlueprintVersion blueprintVersion;
    public BlueprintVersionTrace blueprintVersionTrace;
    public AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx;
    @UINullable public List<SignoffConfiguration> signoffConfigurations;

    public static UIBlueprintVersion build(
        Blueprint blueprint,
        BlueprintVersion blueprintVersion,
        BlueprintVersionTrace blueprintVersionTrace,
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx,
        @Nullable List<SignoffConfiguration> signoffConfigurations) {
        UIBlueprintVersion o = new UIBlueprintVersion();
        o.blueprint = blueprint;
        o.blueprintVersion = blueprintVersion;
        o.blueprintVersionTrace = blueprintVersionTrace;
        o.assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtx;
        // Null stays null rather than becoming an empty list, and the caller's list is shared, not
        // copied.
        o.signoffConfigurations = signoffConfigurations;
        return o;
    }
}
